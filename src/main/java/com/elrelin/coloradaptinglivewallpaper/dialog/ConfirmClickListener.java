package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    private final UserStateDialog dialog;
    public ConfirmClickListener(UserStateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // this.dialog is needed, because the parameter named dialog is the clicked
        // DialogInterface.
        UserStateDialog.restoreUser(this.dialog);
    }
}
