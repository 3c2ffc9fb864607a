/*
 * A stateless dialog button handler, so one shared instance serves every dialog; each click,
 * whichever button was pressed, only calls CallFragment.doNothingOnPause.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class CallDialogDismissListener implements DialogInterface.OnClickListener {
    public static final CallDialogDismissListener instance = new CallDialogDismissListener();

    private CallDialogDismissListener() {
    }

    // android.content.DialogInterface$OnClickListener
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CallFragment.doNothingOnPause();
    }
}
