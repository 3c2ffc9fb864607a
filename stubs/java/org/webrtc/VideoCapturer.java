// Stand-in for the WebRTC Android library (org.webrtc, not served here): a video frame source
// (setFilter is an addition of the app's build).
package org.webrtc;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    void setFilter(VideoRenderer.FilterType filterType, ArrayList<Bitmap> filterBitmaps);
}
