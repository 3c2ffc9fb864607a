/*
 * Runs ChatSession.start on the stored session when this Runnable is executed.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

final class StartRunnable implements Runnable {
    private final ChatSession session;

    public StartRunnable(ChatSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        ChatSession.start(session);
    }
}
