/*
 * Wraps a DirectCallActivity and an IceCandidate as a Runnable. Running it passes both to the
 * static sendLocalIceCandidate, on whatever thread executes the task.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import org.webrtc.IceCandidate;

final class AddIceCandidateTask implements Runnable {
    private final DirectCallActivity activity;
    private final IceCandidate candidate;

    public AddIceCandidateTask(DirectCallActivity directCallActivity, IceCandidate iceCandidate) {
        this.activity = directCallActivity;
        this.candidate = iceCandidate;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DirectCallActivity.sendLocalIceCandidate(this.activity, this.candidate);
    }
}
