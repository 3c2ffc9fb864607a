// Stand-in for the WebRTC Android library (org.webrtc, not served here): the camera source. It
// hands each frame of its capturer to its sinks, and its last frame to a sink added later.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
    private final List<VideoRenderer.Callbacks> sinks = new CopyOnWriteArrayList<>();
    private SurfaceViewRenderer.FrameInfo lastFrame;

    VideoSource() {
        super("video");
    }

    public synchronized void addSink(VideoRenderer.Callbacks sink) {
        sinks.add(sink);
        // The library sends a new sink only frames that arrive later; replaying the last one is
        // this stub's own behaviour.
        if (lastFrame != null) {
            sink.renderFrame(lastFrame);
        }
    }

    synchronized void onFrame(SurfaceViewRenderer.FrameInfo frame) {
        lastFrame = frame;
        for (VideoRenderer.Callbacks sink : sinks) {
            sink.renderFrame(frame);
        }
    }

    @Override
    public synchronized void dispose() {
        sinks.clear();
        lastFrame = null;
    }
}
