/*
 * Click handler that binds one HistoryFragment when it is built and hands every click to that
 * fragment's static profile helper, so the view needs no reference to the fragment itself.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class HistoryUserImageClickListener implements View.OnClickListener {
    private final HistoryFragment fragment;
    public HistoryUserImageClickListener(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Any click on this view only calls HistoryFragment.showUserProfile.
        HistoryFragment.showUserProfile(fragment);
    }
}
