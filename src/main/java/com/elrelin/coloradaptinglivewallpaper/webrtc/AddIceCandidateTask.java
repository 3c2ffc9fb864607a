/*
 * Wraps a session and a remote ICE candidate in a Runnable so that
 * ChatSession.addRemoteIceCandidate runs later on whichever thread executes the task.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import org.webrtc.IceCandidate;

final class AddIceCandidateTask implements Runnable {
    private final ChatSession session;
    private final IceCandidate candidate;

    public AddIceCandidateTask(final ChatSession session, final IceCandidate candidate) {
        this.session = session;
        this.candidate = candidate;
    }

    @Override
    public void run() {
        ChatSession.addRemoteIceCandidate(session,candidate);
    }
}
