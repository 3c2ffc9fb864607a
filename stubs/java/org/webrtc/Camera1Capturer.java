// Stand-in for the WebRTC Android library (org.webrtc, not served here): a camera capturer. There
// is no camera here, so each start gives its source one plain grey frame of the asked size.
package org.webrtc;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

class Camera1Capturer implements CameraVideoCapturer {
    VideoSource source;

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (source != null) {
            byte[] grey = new byte[width * height * 4];
            Arrays.fill(grey, (byte) 0x80);
            source.onFrame(new SurfaceViewRenderer.FrameInfo(width, height, ByteBuffer.wrap(grey)));
        }
    }

    /**
     * This method and dispose below do nothing, while org.webrtc's stopCapture stops the camera.
     */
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
