/*
 * Click handler that files a report of kind "IMPROPER_VIDEO" through its ReportDialog; that string
 * is all it passes.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;

final class ImproperVideoClickListener implements View.OnClickListener {
    private final ReportDialog dialog;
    public ImproperVideoClickListener(ReportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.submitReport("IMPROPER_VIDEO");
    }
}
