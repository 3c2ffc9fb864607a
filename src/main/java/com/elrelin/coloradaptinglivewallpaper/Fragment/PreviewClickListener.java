package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class PreviewClickListener implements View.OnClickListener {
    private final PreviewFragment fragment;
    public PreviewClickListener(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Any click on this view only calls PreviewFragment.reloadFilterList.
        PreviewFragment.reloadFilterList(fragment);
    }
}
