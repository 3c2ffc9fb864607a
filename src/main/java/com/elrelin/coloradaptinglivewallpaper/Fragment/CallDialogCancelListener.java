/*
 * A stateless dialog button handler, so its single shared instance can serve any dialog; each
 * click, whatever the button, only calls CallFragment.doNothingOnDestroy.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class CallDialogCancelListener implements DialogInterface.OnClickListener {
    public static final CallDialogCancelListener instance = new CallDialogCancelListener();

    private CallDialogCancelListener() {
    }

    // android.content.DialogInterface$OnClickListener
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CallFragment.doNothingOnDestroy();
    }
}
