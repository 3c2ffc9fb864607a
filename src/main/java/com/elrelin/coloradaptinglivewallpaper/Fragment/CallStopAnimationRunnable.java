/*
 * Wraps CallFragment.stopLike for one fragment in a Runnable, so it can be posted or scheduled
 * rather than called at once.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

final class CallStopAnimationRunnable implements Runnable {
    private final CallFragment fragment;
    public CallStopAnimationRunnable(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Posted task that calls CallFragment.stopLike on the held fragment.
        CallFragment.stopLike(fragment);
    }
}
