package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

final class DirectCallViewToggleListener implements View.OnClickListener {
    private final DirectCallActivity activity;

    public DirectCallViewToggleListener(DirectCallActivity directCallActivity) {
        this.activity = directCallActivity;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed on, so rejectIncomingCall can act on that specific view.
        DirectCallActivity.rejectIncomingCall(this.activity, view);
    }
}
