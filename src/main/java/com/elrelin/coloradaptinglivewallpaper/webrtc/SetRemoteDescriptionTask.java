/*
 * Keeps a session and a remote SessionDescription and applies it through
 * ChatSession.setRemoteDescription on the thread that runs this Runnable.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import org.webrtc.SessionDescription;

final class SetRemoteDescriptionTask implements Runnable {
    private final ChatSession session;
    private final SessionDescription description;

    public SetRemoteDescriptionTask(final ChatSession session, final SessionDescription description) {
        this.session = session;
        this.description = description;
    }

    @Override
    public void run() {
        ChatSession.setRemoteDescription(session,description);
    }
}
