package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class CallViewClickListener implements View.OnClickListener {
    private final CallFragment fragment;
    public CallViewClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Passes the clicked view on to CallFragment.toggleTranslate.
        CallFragment.toggleTranslate(fragment, v);
    }
}
