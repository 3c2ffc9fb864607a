/*
 * Click handler for the call's chat button; it opens the preset phrase list through
 * CallFragment.showChattingList, which also lifts the sent-chat bubble above the list.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class CallChatClickListener implements View.OnClickListener {
    private final CallFragment fragment;
    public CallChatClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Any click on this view opens the chatting list.
        CallFragment.showChattingList(fragment);
    }
}
