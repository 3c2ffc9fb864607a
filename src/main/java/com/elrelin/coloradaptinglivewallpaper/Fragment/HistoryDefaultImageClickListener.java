/*
 * Click listener that hands its HistoryFragment to the static HistoryFragment.openUserProfile.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class HistoryDefaultImageClickListener implements View.OnClickListener {
    /**
     * The fragment whose profile opening runs on each click.
     */
    private final HistoryFragment fragment;
    public HistoryDefaultImageClickListener(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Any click on this view only calls HistoryFragment.openUserProfile.
        HistoryFragment.openUserProfile(fragment);
    }
}
