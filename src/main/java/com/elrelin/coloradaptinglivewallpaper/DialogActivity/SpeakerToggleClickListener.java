/*
 * Handles clicks on the speaker control of a direct call. Each click calls
 * DirectCallActivity.toggleSpeaker with the activity and the clicked view.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

/**
 * Forwards the click, with the clicked view, to DirectCallActivity.toggleSpeakerMute.
 */
final class SpeakerToggleClickListener implements View.OnClickListener {
    private final DirectCallActivity activity;

    public SpeakerToggleClickListener(DirectCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DirectCallActivity.toggleSpeaker(activity, v);
    }
}
