package com.elrelin.coloradaptinglivewallpaper.Fragment;

/**
 * Runnable that calls restoreDisconnectButton on the captured fragment when run.
 */
final class CallStopRunnable implements Runnable {
    private final CallFragment fragment;

    public CallStopRunnable(CallFragment fragment) {
        this.fragment = fragment;
    }

    // java.lang.Runnable
    @Override
    public final void run() {
        CallFragment.restoreDisconnectButton(fragment);
    }
}
