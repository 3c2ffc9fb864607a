/*
 * Defers ChatSession.startCall for one session until a handler or executor runs this Runnable.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

final class StartCallTask implements Runnable {
    private final ChatSession session;

    public StartCallTask(final ChatSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        ChatSession.startCall(session);
    }
}
