package com.elrelin.coloradaptinglivewallpaper.Base;

import android.app.Dialog;
import android.content.Context;

public class ScaledDialog extends Dialog {
    private Context context;

    protected ScaledDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(1);
    }

    // Scales a value by the horizontal screen density relative to 160 dpi
    public final int scale(int i) {
        // Uses xdpi, not density: at 320 xdpi a value of 10 becomes 20.
        return Math.round(((float) i) * (context.getResources().getDisplayMetrics().xdpi / 160.0f));
    }
}
