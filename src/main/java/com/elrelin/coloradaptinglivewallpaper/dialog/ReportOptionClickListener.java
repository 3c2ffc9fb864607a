package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;

final class ReportOptionClickListener implements View.OnClickListener {
    private final UserStateDialog dialog;
    public ReportOptionClickListener(UserStateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Any click hands the held dialog to cutoutUser.
        UserStateDialog.cutoutUser(dialog);
    }
}
