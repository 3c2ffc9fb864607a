package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class PreviewApplyClickListener implements View.OnClickListener {
    private final PreviewFragment fragment;
    public PreviewApplyClickListener(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Any click on this view only calls PreviewFragment.openMyProfile.
        PreviewFragment.openMyProfile(fragment);
    }
}
