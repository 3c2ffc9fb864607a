// Stand-in for the WebRTC Android library (org.webrtc, not served here): the camera list of this
// host, which has one front and one back camera and no real device behind them.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    private static final String FRONT = "front";
    private static final String BACK = "back";

    /**
     * captureToTexture is ignored, while in org.webrtc it chooses whether frames are captured to a
     * texture.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[]{FRONT, BACK};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return FRONT.equals(deviceName) || BACK.equals(deviceName) ? new Camera1Capturer() : null;
    }
}
