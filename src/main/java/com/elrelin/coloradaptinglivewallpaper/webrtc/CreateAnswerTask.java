/*
 * Defers ChatSession.createAnswer for one session so it runs on the thread that executes this
 * Runnable.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

final class CreateAnswerTask implements Runnable {
    private final ChatSession session;

    public CreateAnswerTask(final ChatSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        ChatSession.createAnswer(session);
    }
}
