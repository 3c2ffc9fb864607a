/*
 * Click listener that calls the static DirectCallActivity.showChatList with the activity captured
 * at construction. Because the view is ignored, it behaves the same on any view it is set on.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

/**
 * Opens the chatting list via DirectCallActivity.showChattingList; the clicked view is unused.
 */
final class ChatListClickListener implements View.OnClickListener {
    private final DirectCallActivity activity;

    public ChatListClickListener(DirectCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DirectCallActivity.showChatList(activity);
    }
}
