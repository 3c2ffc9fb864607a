/*
 * A stateless dialog button handler, so its single shared instance serves every dialog; each click
 * ignores the dialog and button and only calls CallFragment.doNothingOnStop.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class CallDialogRetryListener implements DialogInterface.OnClickListener {
    public static final CallDialogRetryListener instance = new CallDialogRetryListener();

    private CallDialogRetryListener() {
    }

    // android.content.DialogInterface$OnClickListener
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CallFragment.doNothingOnStop();
    }
}
