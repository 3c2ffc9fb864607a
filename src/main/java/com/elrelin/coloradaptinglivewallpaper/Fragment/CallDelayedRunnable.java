package com.elrelin.coloradaptinglivewallpaper.Fragment;

final class CallDelayedRunnable implements Runnable {
    private final CallFragment fragment;
    private final boolean flag;

    public CallDelayedRunnable(CallFragment fragment) {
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
