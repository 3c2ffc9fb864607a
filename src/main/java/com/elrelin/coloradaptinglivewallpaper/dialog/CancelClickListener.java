/*
 * Click handler that cancels its ReportDialog through Dialog.cancel, so any cancel listener runs
 * as well as the dismissal.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    private final ReportDialog dialog;
    public CancelClickListener(ReportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.cancel();
    }
}
