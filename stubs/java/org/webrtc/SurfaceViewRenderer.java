// Stand-in for the WebRTC Android library (org.webrtc, not served here): the video view. There is
// no GPU here, so it draws nothing; it keeps the last frame handed to it (getRecvFrame, an
// addition of the app's build) and reports the first frame and size changes to its events.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    /**
     * One frame as RGBA pixels, 4 bytes each.
     */
    public static class FrameInfo {
        public final int width;
        public final int height;
        public final ByteBuffer rgbaBuffer;

        public FrameInfo(int width, int height, ByteBuffer rgbaBuffer) {
            this.width = width;
            this.height = height;
            this.rgbaBuffer = rgbaBuffer;
        }
    }

    private RendererCommon.RendererEvents rendererEvents;
    private FrameInfo lastFrame;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        lastFrame = null;
    }

    public synchronized void release() {
        rendererEvents = null;
        lastFrame = null;
    }

    /**
     * Scaling, mirroring, hardware scaling and filters are accepted and ignored, since nothing is
     * drawn; the library applies the first three when drawing.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setMirror(boolean mirror) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setFilter(VideoRenderer.FilterType filterType, ArrayList<Bitmap> filterBitmaps) {
    }

    /**
     * The last frame rendered, or null before the first one.
     */
    public synchronized FrameInfo getRecvFrame() {
        return lastFrame;
    }

    @Override
    public synchronized void renderFrame(FrameInfo frame) {
        FrameInfo previous = lastFrame;
        lastFrame = frame;
        if (rendererEvents == null) {
            return;
        }
        if (previous == null) {
            rendererEvents.onFirstFrameRendered();
        }
        if (previous == null || previous.width != frame.width || previous.height != frame.height) {
            // Rotation is always passed as 0 here, while the library reports the frame's own
            // rotation.
            rendererEvents.onFrameResolutionChanged(frame.width, frame.height, 0);
        }
    }
}
