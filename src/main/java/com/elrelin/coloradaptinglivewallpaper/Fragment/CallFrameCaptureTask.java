/*
 * Each run reads three fields of the fragment from the Timer thread: remoteRenderer, disconnected
 * and callEnded. Any thread that changes them is seen here only through those plain field reads. A
 * frame flows from getRecvFrame through CallFragment.frameToBitmap into onFrameCaptured, and a
 * null at either step ends that run quietly.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.graphics.Bitmap;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.util.TimerTask;

import org.webrtc.SurfaceViewRenderer;

/**
 * Timer task that takes the latest remote frame and hands it to the fragment as a bitmap.
 */
final class CallFrameCaptureTask extends TimerTask {
    /**
     * The fragment whose renderer is read and whose onFrameCaptured receives bitmaps.
     */
    final CallFragment callFragment;

    CallFrameCaptureTask(CallFragment fragment) {
        this.callFragment = fragment;
    }

    @Override
    public final void run() {
        // Runs on the Timer thread. It skips when there is no renderer or after disconnect or call
        // end.
        if (this.callFragment.remoteRenderer != null && !this.callFragment.disconnected && !this.callFragment.callEnded) {
            try {
                // A null FrameInfo ends this run without converting anything.
                SurfaceViewRenderer.FrameInfo info = this.callFragment.remoteRenderer.getRecvFrame();
                if (info != null) {
                    Bitmap bitmap = CallFragment.frameToBitmap(info);
                    if (bitmap != null) {
                        DebugLog.verbose();
                        // This call runs on the Timer thread, not the UI thread.
                        callFragment.onFrameCaptured(bitmap);
                    }
                }
            } catch (Exception e) {
                // Caught so one bad frame does not throw out of run() and end the Timer.
                e.printStackTrace();
            }
        }
    }
}
