/*
 * Listens to the remote renderer and turns the first drawn remote frame into a 1019 message on the
 * fragment's uiHandler, whose handler calls showCall. It only reads the cancelled flag and sends
 * the message, leaving all view work to the main looper.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import org.webrtc.RendererCommon;

final class CallFirstFrameListener implements RendererCommon.RendererEvents {
    final CallFragment fragment;

    CallFirstFrameListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFirstFrameRendered() {
        new StringBuilder().append("CallFragment").append(this.fragment.hashCode());
        DebugLog.debug();

        // After the user cancels, a late first frame must not post 1019 again.
        if (!this.fragment.cancelled) {
            this.fragment.uiHandler.sendEmptyMessage(1019);
        }
    }

    /**
     * Resolution changes are ignored.
     */
    @Override
    public final void onFrameResolutionChanged(int width, int height, int rotation) {
    }
}
