// Stand-in for the WebRTC Android library (org.webrtc, not served here): lists the cameras and
// makes capturers for them.
package org.webrtc;

/**
 * org.webrtc's CameraEnumerator also declares isBackFacing and getSupportedFormats, and this one
 * does not.
 */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
