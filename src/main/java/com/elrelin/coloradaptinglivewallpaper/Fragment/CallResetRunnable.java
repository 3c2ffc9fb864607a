/*
 * Postable task that runs CallFragment.resetCallUi for one fragment, with a boolean set by the
 * constructor.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

final class CallResetRunnable implements Runnable {
    private final CallFragment fragment;
    /**
     * Kept as a field so run() passes the value fixed at construction.
     */
    private final boolean flag;

    public CallResetRunnable(CallFragment fragment) {
        this.fragment = fragment;
        // Always false, so run() always calls resetCallUi with false.
        this.flag = false;
    }

    // java.lang.Runnable
    @Override
    public final void run() {
        CallFragment.resetCallUi(fragment, flag);
    }
}
