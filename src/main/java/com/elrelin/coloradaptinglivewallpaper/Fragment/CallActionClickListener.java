package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class CallActionClickListener implements View.OnClickListener {
    private final CallFragment fragment;
    public CallActionClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Any click on this view hides the chat panels.
        CallFragment.hideChatPanels(fragment);
    }
}
