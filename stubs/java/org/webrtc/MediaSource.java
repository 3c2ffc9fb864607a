// Stand-in for the WebRTC Android library (org.webrtc, not served here): a local media source;
// added to a PeerConnection it gives that connection's descriptions a media line of its kind.
package org.webrtc;

public abstract class MediaSource {
    final String kind;

    MediaSource(String kind) {
        this.kind = kind;
    }

    public void dispose() {
        // No device is held here.
    }
}
