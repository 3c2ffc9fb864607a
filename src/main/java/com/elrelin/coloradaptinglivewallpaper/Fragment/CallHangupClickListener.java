package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

/**
 * Any click on the bound view calls CallFragment.clearFaceDetection for the captured fragment.
 */
final class CallHangupClickListener implements View.OnClickListener {
    private final CallFragment fragment;

    public CallHangupClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    // android.view.View$OnClickListener
    @Override
    public final void onClick(View v) {
        CallFragment.clearFaceDetection(fragment);
    }
}
