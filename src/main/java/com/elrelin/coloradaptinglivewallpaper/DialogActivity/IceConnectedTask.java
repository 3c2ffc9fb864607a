/*
 * Forwards to DirectCallActivity.onIceConnected with the activity and time fixed at construction.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

/**
 * Captures the time value at construction, so onIceConnected receives that value when the task
 * runs.
 */
final class IceConnectedTask implements Runnable {
    private final DirectCallActivity activity;
    /**
     * Stored unchanged and handed to onIceConnected as its second argument.
     */
    private final long time;

    public IceConnectedTask(DirectCallActivity directCallActivity, long j) {
        this.activity = directCallActivity;
        this.time = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DirectCallActivity.onIceConnected(this.activity, this.time);
    }
}
