/*
 * Runnable that calls setSwappedFeeds(true) on the held DirectCallActivity, on whatever thread
 * runs it.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

final class DirectCallToggleOnRunnable implements Runnable {
    private final DirectCallActivity activity;

    public DirectCallToggleOnRunnable(DirectCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setSwappedFeeds(true);
    }
}
