/*
 * Bridges the report dialog to the history screen: it keeps the HistoryFragment it was built with,
 * so each submitted report is handled by that same fragment's static reportUser helper.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import com.elrelin.coloradaptinglivewallpaper.dialog.ReportDialog;

final class HistoryReportListener implements ReportDialog.ReportSubmitListener {
    private final HistoryFragment fragment;
    public HistoryReportListener(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReport(String userId, String reason) {
        // Passes the user id and reason from the report dialog straight to
        // HistoryFragment.reportUser.
        HistoryFragment.reportUser(fragment, userId, reason);
    }
}
