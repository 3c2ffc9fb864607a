/*
 * Adapter click callback that passes the clicked icon position to the static
 * HistoryFragment.selectPosition, together with the fragment it was created for.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import com.elrelin.coloradaptinglivewallpaper.adapter.HistoryIconAdapter;

final class HistoryPositionListener implements HistoryIconAdapter.OnItemClickListener {
    private final HistoryFragment fragment;
    public HistoryPositionListener(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(int position) {
        HistoryFragment.selectPosition(fragment, position);
    }
}
