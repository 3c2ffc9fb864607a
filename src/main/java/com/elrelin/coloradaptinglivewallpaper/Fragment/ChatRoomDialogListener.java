/*
 * Dialog button listener that ignores both the dialog and the pressed button and only calls the
 * static ChatRoomFragment.onDialogCancel.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class ChatRoomDialogListener implements DialogInterface.OnClickListener {
    /**
     * Shared stateless instance; the button only calls ChatRoomFragment.onDialogCancel.
     */
    public static final ChatRoomDialogListener instance = new ChatRoomDialogListener();
    /**
     * The private constructor keeps the shared instance the only one.
     */
    private ChatRoomDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ChatRoomFragment.onDialogCancel();
    }
}
