/*
 * Passes the boxed videoSize, which may be null, to ChatSession.setVideoSize for its session when
 * the Runnable runs.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

final class SetVideoSizeTask implements Runnable {
    private final ChatSession session;
    private final Integer videoSize;

    public SetVideoSizeTask(ChatSession session, Integer videoSize) {
        this.session = session;
        this.videoSize = videoSize;
    }

    @Override
    public void run() {
        ChatSession.setVideoSize(session, videoSize);
    }
}
