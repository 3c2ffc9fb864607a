/*
 * Dialog button listener whose single shared instance ignores its arguments and only calls
 * CallFragment.doNothingOnCreate.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class CallNoopDialogListener implements DialogInterface.OnClickListener {
    public static final CallNoopDialogListener instance = new CallNoopDialogListener();
    /**
     * The private constructor keeps the shared instance the only one.
     */
    private CallNoopDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CallFragment.doNothingOnCreate();
    }
}
