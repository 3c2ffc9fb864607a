/*
 * A stateless dialog button handler with one shared instance for every dialog; any click ignores
 * its arguments and only calls CallFragment.doNothingOnResume.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class CallDialogCloseListener implements DialogInterface.OnClickListener {
    public static final CallDialogCloseListener instance = new CallDialogCloseListener();

    private CallDialogCloseListener() {
    }

    // android.content.DialogInterface$OnClickListener
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CallFragment.doNothingOnResume();
    }
}
