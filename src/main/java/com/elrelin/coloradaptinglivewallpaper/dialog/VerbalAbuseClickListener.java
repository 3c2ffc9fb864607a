/*
 * Click handler that files a report of kind "VERBAL_ABUSE" through its ReportDialog; that string
 * is all it passes.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;

final class VerbalAbuseClickListener implements View.OnClickListener {
    private final ReportDialog dialog;
    public VerbalAbuseClickListener(ReportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.submitReport("VERBAL_ABUSE");
    }
}
