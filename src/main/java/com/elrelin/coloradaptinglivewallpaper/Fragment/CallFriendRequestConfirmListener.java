/*
 * Dialog listener that turns a press on whichever dialog button it is set on into
 * onDialogConfirmed on the held fragment.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class CallFriendRequestConfirmListener implements DialogInterface.OnClickListener {
    /**
     * The fragment that receives the confirmation.
     */
    final CallFragment fragment;

    CallFriendRequestConfirmListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The button index is ignored, so every click on this listener confirms.
        this.fragment.onDialogConfirmed();
    }
}
