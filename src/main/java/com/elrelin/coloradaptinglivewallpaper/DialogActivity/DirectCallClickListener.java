package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

/**
 * Forwards the click, with the clicked view, to DirectCallActivity.toggleTranslate.
 */
final class DirectCallClickListener implements View.OnClickListener {
    private final DirectCallActivity activity;

    public DirectCallClickListener(DirectCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DirectCallActivity.toggleTranslate(activity, v);
    }
}
