/*
 * Report-dialog callback that passes the submitted donee and reason to the static
 * DirectCallActivity.report, together with the activity captured when the listener was built.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import com.elrelin.coloradaptinglivewallpaper.dialog.ReportDialog;

/**
 * Forwards a submitted report to DirectCallActivity.report: the reported user's id and the reason,
 * unchanged.
 */
final class CallReportSubmitListener implements ReportDialog.ReportSubmitListener {
   /**
    * Passed to report as its first argument, because report is static and needs the activity given
    * to it explicitly.
    */
   final DirectCallActivity activity;

   CallReportSubmitListener(DirectCallActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onReport(String donee, String reason) {
      // Called from the dialog's submit path, so this is the only point where a report leaves the
      // dialog.
      DirectCallActivity.report(this.activity, donee, reason);
   }
}
