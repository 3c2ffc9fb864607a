/*
 * Routes a dialog button press to UserStateDialog.cutoutUser, passing the UserStateDialog given at
 * construction.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.content.DialogInterface;

final class CutoutConfirmClickListener implements DialogInterface.OnClickListener {
    /**
     * The dialog handed to cutoutUser; it need not be the DialogInterface that was clicked.
     */
    private final UserStateDialog dialog;
    public CutoutConfirmClickListener(UserStateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // this.dialog is needed, because the parameter named dialog is the clicked
        // DialogInterface.
        UserStateDialog.cutoutUser(this.dialog);
    }
}
