package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

/**
 * Any click on the bound view calls CallFragment.showEmotionTab for the captured fragment.
 */
final class CallShowUserClickListener implements View.OnClickListener {
    private final CallFragment fragment;

    public CallShowUserClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    // android.view.View$OnClickListener
    @Override
    public final void onClick(View v) {
        CallFragment.showEmotionTab(fragment);
    }
}
