/*
 * Passes each frame on to a target that can be swapped during the call. Both methods lock on the
 * relay, so a target swap never interleaves with a frame being passed on: a frame that arrives
 * during setTarget goes whole to either the old target or the new one.
 */
package com.elrelin.coloradaptinglivewallpaper.rtc;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * A frame sink that passes frames on to a target that can be swapped during the call, so a feed
 * can move between the local and remote views. Frames are dropped while there is no target.
 */
public class VideoFrameRelay implements VideoRenderer.Callbacks {
    private VideoRenderer.Callbacks target;

    public synchronized void setTarget(VideoRenderer.Callbacks target) {
        this.target = target;
    }

    @Override
    public synchronized void renderFrame(SurfaceViewRenderer.FrameInfo frame) {
        if (target != null) {
            target.renderFrame(frame);
        }
    }
}
