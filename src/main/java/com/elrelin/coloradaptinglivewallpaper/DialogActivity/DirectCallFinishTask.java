/*
 * A Runnable that calls finish on the held DirectCallActivity when run, so finishing can be posted
 * and deferred like the other call tasks.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

final class DirectCallFinishTask implements Runnable {
    private final DirectCallActivity activity;

    public DirectCallFinishTask(DirectCallActivity directCallActivity) {
        this.activity = directCallActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.finish();
    }
}
