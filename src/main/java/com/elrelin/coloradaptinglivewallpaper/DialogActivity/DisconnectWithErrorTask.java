/*
 * Defers a call to DirectCallActivity.disconnectWithErrorMessage until the task runs, passing the
 * activity and call number it was built with.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

/**
 * Disconnects with an error for the call number captured at construction, not one read at run
 * time.
 */
final class DisconnectWithErrorTask implements Runnable {
    private final DirectCallActivity activity;
    /**
     * Passed unchanged to disconnectWithErrorMessage.
     */
    private final String userCallNumber;

    public DisconnectWithErrorTask(DirectCallActivity activity, String userCallNumber) {
        this.activity = activity;
        this.userCallNumber = userCallNumber;
    }

    @Override
    public void run() {
        DirectCallActivity.disconnectWithErrorMessage(activity, userCallNumber);
    }
}
