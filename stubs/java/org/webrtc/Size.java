// Stand-in for the WebRTC Android library (org.webrtc, not served here): a width and height.
package org.webrtc;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
