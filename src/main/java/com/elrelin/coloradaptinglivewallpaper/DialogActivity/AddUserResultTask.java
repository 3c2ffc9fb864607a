package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

/**
 * Holds the success flag, so sendFriendRequest receives it when the task runs, not when it is
 * built.
 */
final class AddUserResultTask implements Runnable {
    private final AddUserDialogActivity activity;
    private final boolean success;

    public AddUserResultTask(AddUserDialogActivity addUserDialogActivity, boolean z) {
        this.activity = addUserDialogActivity;
        this.success = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AddUserDialogActivity.sendFriendRequest(this.activity, this.success);
    }
}
