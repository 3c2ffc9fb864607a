/*
 * Holds a session and a text message and hands them to ChatSession.sendMessage when the Runnable
 * runs.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

final class SendMessageTask implements Runnable {
    private final ChatSession session;
    private final String message;

    public SendMessageTask(final ChatSession session, final String message) {
        this.session = session;
        this.message = message;
    }

    @Override
    public void run() {
        ChatSession.sendMessage(session,message);
    }
}
