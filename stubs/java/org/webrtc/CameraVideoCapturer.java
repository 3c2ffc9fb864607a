// Stand-in for the WebRTC Android library (org.webrtc, not served here): a capturer fed by a
// camera.
package org.webrtc;

/**
 * org.webrtc's CameraEventsHandler declares callbacks such as onCameraError and onCameraOpening,
 * and this one declares none.
 */
public interface CameraVideoCapturer extends VideoCapturer {
    /**
     * Camera state callbacks; this host reports none.
     */
    interface CameraEventsHandler {
    }
}
