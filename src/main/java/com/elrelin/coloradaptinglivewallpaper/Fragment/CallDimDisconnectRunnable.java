/*
 * Posted by showCall when a call appears. Paired with CallRestoreDisconnectRunnable 5000 ms later,
 * it leaves the disconnect button disabled and half faded in between.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

/**
 * Runnable that calls dimDisconnectButton on the captured fragment when run.
 */
final class CallDimDisconnectRunnable implements Runnable {
    private final CallFragment fragment;

    public CallDimDisconnectRunnable(CallFragment fragment) {
        this.fragment = fragment;
    }

    // java.lang.Runnable
    @Override
    public final void run() {
        CallFragment.dimDisconnectButton(fragment);
    }
}
