/*
 * A click handler that calls finish on the held MyProfileDialogActivity, whichever view was
 * clicked. No result is set here before finishing.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

final class ProfileCloseClickListener implements View.OnClickListener {
    private final MyProfileDialogActivity activity;

    public ProfileCloseClickListener(MyProfileDialogActivity myProfileDialogActivity) {
        this.activity = myProfileDialogActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
