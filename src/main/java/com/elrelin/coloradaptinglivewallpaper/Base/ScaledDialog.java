/*
 * Title-less Dialog base that converts sizes using the screen's horizontal physical dpi.
 */
package com.elrelin.coloradaptinglivewallpaper.Base;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Window;

public class ScaledDialog extends Dialog {
    private Context context;

    protected ScaledDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    // Scales a value by the horizontal screen density relative to 160 dpi
    public final int scale(int i) {
        // Divides xdpi by 160 and rounds to the nearest pixel. For example, at 320 xdpi, 10
        // becomes 20.
        return Math.round(((float) i) * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
