/*
 * Dialog button listener that ignores which button was pressed and only calls
 * CallFragment.doNothingOnStart, through one shared stateless instance.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class CallCancelDialogListener implements DialogInterface.OnClickListener {
    public static final CallCancelDialogListener instance = new CallCancelDialogListener();
    private CallCancelDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CallFragment.doNothingOnStart();
    }
}
