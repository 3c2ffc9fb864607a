/*
 * Handles clicks on the translation control of a direct call. Each click calls
 * DirectCallActivity.toggleTranslate with the activity and the clicked view.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

/**
 * Forwards the click, with the clicked view, to DirectCallActivity.toggleTranslate.
 */
final class TranslateToggleClickListener implements View.OnClickListener {
    private final DirectCallActivity activity;

    public TranslateToggleClickListener(DirectCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DirectCallActivity.toggleTranslate(activity, v);
    }
}
