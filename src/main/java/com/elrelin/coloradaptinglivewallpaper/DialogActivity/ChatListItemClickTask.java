/*
 * Runnable pairing a DirectCallActivity with a list position; when run, it calls the static
 * onChatListItemClick with both. For example, a task built for position 3 still reports 3 when it
 * runs, even if the list has changed in between.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

/**
 * Captures a position at construction, so selectChatItem receives it when the task runs, not when
 * it is built.
 */
final class ChatListItemClickTask implements Runnable {
    private final DirectCallActivity activity;
    private final int position;

    public ChatListItemClickTask(DirectCallActivity directCallActivity, int i) {
        this.activity = directCallActivity;
        this.position = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DirectCallActivity.onChatListItemClick(this.activity, this.position);
    }
}
