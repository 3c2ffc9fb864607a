/*
 * Dialog button listener that stores a list position when it is created and, when any button is
 * pressed, removes that entry from the ChatRoomFragment.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class ChatRoomDeleteDialogListener implements DialogInterface.OnClickListener {
    private final ChatRoomFragment fragment;
    private final int position;

    public ChatRoomDeleteDialogListener(ChatRoomFragment fragment, int pos) {
        this.fragment = fragment;
        this.position = pos;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.removeEntry(position);
    }
}
