/*
 * Runnable that passes its stored activity and ICE candidate array to
 * DirectCallActivity.sendLocalIceCandidatesRemoved when run. The array reference is stored as
 * given, not copied.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import org.webrtc.IceCandidate;

final class IceCandidatesRunnable implements Runnable {
    private final DirectCallActivity activity;
    private final IceCandidate[] candidates;

    public IceCandidatesRunnable(DirectCallActivity activity, IceCandidate[] candidates) {
        this.activity = activity;
        this.candidates = candidates;
    }

    @Override
    public void run() {
        DirectCallActivity.sendLocalIceCandidatesRemoved(activity, candidates);
    }
}
