package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class HistoryReloadClickListener implements View.OnClickListener {
    private final HistoryFragment fragment;
    public HistoryReloadClickListener(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Any click on this view only calls HistoryFragment.showUserProfile.
        HistoryFragment.showUserProfile(fragment);
    }
}
