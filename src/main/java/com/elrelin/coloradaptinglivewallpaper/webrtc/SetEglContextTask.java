/*
 * Defers ChatSession.setEglContext, passing the stored session and EGL rendering context, to
 * whatever thread later runs this Runnable.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import org.webrtc.EglBase;

final class SetEglContextTask implements Runnable {
    private final ChatSession session;
    private final EglBase.Context eglContext;

    public SetEglContextTask(final ChatSession session, final EglBase.Context eglContext) {
        this.session = session;
        this.eglContext = eglContext;
    }

    @Override
    public void run() {
        ChatSession.setEglContext(session,eglContext);
    }
}
