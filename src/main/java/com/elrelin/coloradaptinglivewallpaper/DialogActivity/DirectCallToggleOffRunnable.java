/*
 * Runnable that calls setSwappedFeeds(false) on the held DirectCallActivity, on whatever thread
 * runs it.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

final class DirectCallToggleOffRunnable implements Runnable {
    private final DirectCallActivity activity;

    public DirectCallToggleOffRunnable(DirectCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setSwappedFeeds(false);
    }
}
