/*
 * Base for activities shown as dialogs. onCreate drops the title, locks portrait, stretches the
 * window to full width and height, resizes for the keyboard and ignores touches outside.
 */
package com.elrelin.coloradaptinglivewallpaper.Base;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

public class BaseDialogActivity extends AppCompatActivity {
    public final void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The title bar must go before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Overrides the wrap-content size a dialog theme would otherwise give the window.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Touching outside no longer closes the activity, so it can only be dismissed by its own
        // actions.
        setFinishOnTouchOutside(false);
    }
}
