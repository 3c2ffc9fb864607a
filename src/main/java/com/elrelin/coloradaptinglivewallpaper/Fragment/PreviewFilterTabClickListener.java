/*
 * Click handler for the filter tab of PreviewFragment; a tap switches the tab highlight and
 * rebuilds the grid from the list of camera filters.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class PreviewFilterTabClickListener implements View.OnClickListener {
    private final PreviewFragment fragment;
    public PreviewFilterTabClickListener(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Any click on this view only calls PreviewFragment.reloadFilterList.
        PreviewFragment.reloadFilterList(fragment);
    }
}
