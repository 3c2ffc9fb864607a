/*
 * Calls ChatDialogActivity.sendImageFile with the activity and message string it was built with.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

/**
 * Captures one message string, so sendImageFile receives it when the task runs on its target
 * thread.
 */
final class SendImageTask implements Runnable {
    private final ChatDialogActivity activity;
    /**
     * Stored as given and passed unchanged as sendImageFile's second argument.
     */
    private final String message;

    public SendImageTask(ChatDialogActivity chatDialogActivity, String str) {
        this.activity = chatDialogActivity;
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ChatDialogActivity.sendImageFile(this.activity, this.message);
    }
}
