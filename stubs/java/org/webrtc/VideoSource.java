// Stand-in for the WebRTC Android library (org.webrtc, not served here): the camera source.
package org.webrtc;

public class VideoSource extends MediaSource {
    VideoSource() {
        super("video");
    }
}
