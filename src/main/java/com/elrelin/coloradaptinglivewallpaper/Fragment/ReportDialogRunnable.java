/*
 * Builds and shows the report dialog for the partner who is matchedUserNumber when it runs, and
 * stores it in the fragment's reportDialog, which reportUser later dismisses. A submitted report
 * goes to reportUser with the frame bytes given at construction; cancelling is passed on through
 * notifyCallCancelled.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

import com.elrelin.coloradaptinglivewallpaper.dialog.ReportDialog;

final class ReportDialogRunnable implements Runnable {
    final CallPagerFragment fragment;
    final byte[] imageBytes;

    ReportDialogRunnable(CallPagerFragment callPagerFragment, byte[] bytes) {
        this.fragment = callPagerFragment;
        this.imageBytes = bytes;
    }

    @Override
    public final void run() {
        final CallPagerFragment callPagerFragment = this.fragment;
        callPagerFragment.reportDialog = new ReportDialog(callPagerFragment.getActivity(), callPagerFragment.matchedUserNumber, false, new ReportDialog.ReportSubmitListener() {
            @Override
            public final void onReport(String userName, String reportCode) {
                CallPagerFragment.reportUser(callPagerFragment, userName, reportCode, imageBytes);
            }
        });

        callPagerFragment.reportDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CallPagerFragment.notifyCallCancelled(callPagerFragment);
            }
        });
        // Assigned before it is shown, so reportUser can dismiss it.
        callPagerFragment.reportDialog.show();
        if (callPagerFragment.reportDialog != null) {
            callPagerFragment.reportDialog.showMenu();
        }
    }
}
