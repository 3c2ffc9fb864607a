/*
 * Carries a session and an array of ICE candidates to remove, and passes both to
 * ChatSession.removeRemoteIceCandidates when the Runnable is run.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import org.webrtc.IceCandidate;

final class RemoveIceCandidatesTask implements Runnable {
    private final ChatSession session;
    private final IceCandidate[] candidates;

    public RemoveIceCandidatesTask(final ChatSession session, final IceCandidate[] candidates) {
        this.session = session;
        this.candidates = candidates;
    }

    @Override
    public void run() {
        ChatSession.removeRemoteIceCandidates(session,candidates);
    }
}
