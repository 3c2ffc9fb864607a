package com.elrelin.coloradaptinglivewallpaper.Base;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseDialogActivity extends AppCompatActivity {
    public final void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(color);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // 1 removes the title bar; it must come before any content is set.
        requestWindowFeature(1);
        setRequestedOrientation(1);
        // -1 is MATCH_PARENT, so the dialog window fills the screen both ways.
        getWindow().setLayout(-1, -1);
        getWindow().setSoftInputMode(32);
        setFinishOnTouchOutside(false);
    }
}
