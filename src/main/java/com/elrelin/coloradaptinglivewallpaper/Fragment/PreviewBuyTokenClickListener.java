/*
 * Click handler for the buy token button of PreviewFragment; a tap opens the purchase screen for a
 * result from that fragment's activity.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class PreviewBuyTokenClickListener implements View.OnClickListener {
    private final PreviewFragment fragment;
    public PreviewBuyTokenClickListener(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Any click on this view only calls PreviewFragment.openPurchase.
        PreviewFragment.openPurchase(fragment);
    }
}
