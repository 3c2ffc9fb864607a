// Stand-in for the WebRTC Android library (org.webrtc, not served here): a camera capturer. There
// is no camera here, so starting and stopping it produce no frames.
package org.webrtc;

import android.graphics.Bitmap;

import java.util.ArrayList;

class Camera1Capturer implements CameraVideoCapturer {
    @Override
    public void startCapture(int width, int height, int framerate) {
    }

    @Override
    public void stopCapture() throws InterruptedException {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void setFilter(VideoRenderer.FilterType filterType, ArrayList<Bitmap> filterBitmaps) {
    }
}
