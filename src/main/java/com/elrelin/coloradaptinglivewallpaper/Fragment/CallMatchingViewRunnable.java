/*
 * Lets a showMatchingView call on one fragment be posted now and run later, with the boolean
 * decided at post time.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

/**
 * The flag is fixed at construction, and run() passes that value to showMatchingView.
 */
final class CallMatchingViewRunnable implements Runnable {
    private final CallFragment fragment;
    private final boolean flag;

    /**
     * Two runnables built with different flags can be queued for the same fragment, and they run
     * in queue order.
     */
    public CallMatchingViewRunnable(CallFragment fragment, boolean flag) {
        this.fragment = fragment;
        this.flag = flag;
    }

    // java.lang.Runnable
    @Override
    public final void run() {
        CallFragment.showMatchingView(fragment, flag);
    }
}
