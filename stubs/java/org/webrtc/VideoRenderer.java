// Stand-in for the WebRTC Android library (org.webrtc, not served here): the frame sink type and
// the app build's filter names (the same names as FilterAssets.FilterType).
package org.webrtc;

public class VideoRenderer {
    /**
     * Receives video frames, given as RGBA pixels.
     */
    public interface Callbacks {
        /**
         * The library passes an I420Frame here, not RGBA pixels.
         */
        void renderFrame(SurfaceViewRenderer.FrameInfo frame);
    }

    public enum FilterType {
        NONE, ARGO, LOMO, TOON, SKETCH, LOOKUP_AMATORKA, LOOKUP_MISS_ETIKATE, SOFT_ELEGANCE, GRAYSCALE,
        SEPIA, HAZE, EARLYBIRD, HUDSON, HEFE, BULGE_DISTORTION, PINCH_DISTORTION, SIERRA, NASHBILLE,
        RISE, BRANNAN, BOX_BLUR
    }
}
