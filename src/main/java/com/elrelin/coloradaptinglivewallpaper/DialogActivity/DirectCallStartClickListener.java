package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

final class DirectCallStartClickListener implements View.OnClickListener {
    private final DirectCallActivity activity;

    public DirectCallStartClickListener(DirectCallActivity directCallActivity) {
        this.activity = directCallActivity;
    }

    @Override
    public final void onClick(View view) {
        // A click calls hideChatPanels on the activity. The clicked view itself is not used.
        DirectCallActivity.hideChatPanels(this.activity);
    }
}
