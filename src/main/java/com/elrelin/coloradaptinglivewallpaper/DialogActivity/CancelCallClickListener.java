/*
 * Click listener for DirectCallActivity. Each click forwards the activity captured at construction
 * and the clicked view to the static DirectCallActivity.cancelCall.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

final class CancelCallClickListener implements View.OnClickListener {
    private final DirectCallActivity activity;

    public CancelCallClickListener(DirectCallActivity directCallActivity) {
        this.activity = directCallActivity;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed through, so cancelCall can act on that specific view.
        DirectCallActivity.cancelCall(this.activity, view);
    }
}
