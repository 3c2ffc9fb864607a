// Stand-in for the WebRTC Android library (org.webrtc, not served here): the shared EGL root
// context of the renderers. This host has no GPU, so it never holds a surface.
package org.webrtc;

public class EglBase {
    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public boolean hasSurface() {
        // This is always false here, whereas the library reports whether a surface exists.
        return false;
    }

    public void release() {
        // Nothing was allocated.
    }
}
