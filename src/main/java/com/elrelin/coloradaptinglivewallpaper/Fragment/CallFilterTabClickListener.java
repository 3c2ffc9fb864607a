/*
 * Click handler for the filter tab of the effects panel. showFilterTab enables only that tab's
 * image and fills the shared effects grid with the filters from FilterAssets.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

/**
 * Any click on the bound view calls CallFragment.showFilterTab for the captured fragment.
 */
final class CallFilterTabClickListener implements View.OnClickListener {
    private final CallFragment fragment;

    public CallFilterTabClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    // android.view.View$OnClickListener
    @Override
    public final void onClick(View v) {
        CallFragment.showFilterTab(fragment);
    }
}
