/*
 * Delegates long presses on list items to ChatRoomFragment.showExitConfirm and returns its result,
 * which tells the list whether the long press was consumed.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;
import android.widget.AdapterView;

final class ChatRoomLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {
    private final ChatRoomFragment fragment;
    public ChatRoomLongClickListener(ChatRoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
        return ChatRoomFragment.showExitConfirm(fragment, position);
    }
}
