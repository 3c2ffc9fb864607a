// Stand-in for the WebRTC Android library (org.webrtc, not served here): the microphone source.
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {
        super("audio");
    }
}
