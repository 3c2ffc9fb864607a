/*
 * Turns a click on whatever view it is attached to into a UserStateDialog.restoreUser call for the
 * one dialog given at construction.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;

final class RestoreUserClickListener implements View.OnClickListener {
    private final UserStateDialog dialog;
    public RestoreUserClickListener(UserStateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Any click hands the held dialog to restoreUser.
        UserStateDialog.restoreUser(dialog);
    }
}
