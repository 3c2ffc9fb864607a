/*
 * Lets a restoreDisconnectButton call on one fragment be posted and then executed later, on
 * whichever thread runs it.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

/**
 * Runnable that calls restoreDisconnectButton on the captured fragment when run.
 */
final class CallRestoreDisconnectRunnable implements Runnable {
    /**
     * The fragment whose disconnect button is restored.
     */
    private final CallFragment fragment;

    public CallRestoreDisconnectRunnable(CallFragment fragment) {
        this.fragment = fragment;
    }

    // java.lang.Runnable
    @Override
    public final void run() {
        CallFragment.restoreDisconnectButton(fragment);
    }
}
