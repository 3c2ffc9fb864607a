// Stand-in for the WebRTC Android library (org.webrtc, not served here): the renderer's scaling
// modes and its frame events.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    /**
     * The library's SCALE_ASPECT_BALANCED is missing.
     */
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
}
