/*
 * Starts a screenshot report for the direct call by delegating to
 * DirectCallActivity.sendScreenshotReport.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

final class ScreenshotReportClickListener implements View.OnClickListener {
    /**
     * Fixed at construction. It is the only state this listener holds.
     */
    private final DirectCallActivity activity;

    public ScreenshotReportClickListener(DirectCallActivity directCallActivity) {
        this.activity = directCallActivity;
    }

    @Override
    public final void onClick(View view) {
        // A click calls sendScreenshotReport on the activity. The clicked view itself is not used.
        DirectCallActivity.sendScreenshotReport(this.activity);
    }
}
