package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;

final class ReportDismissClickListener implements View.OnClickListener {
    private final UserStateDialog dialog;
    public ReportDismissClickListener(UserStateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Any click hands the held dialog to confirmCutout.
        UserStateDialog.confirmCutout(dialog);
    }
}
