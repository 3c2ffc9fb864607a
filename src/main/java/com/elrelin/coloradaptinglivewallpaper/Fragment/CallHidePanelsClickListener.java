/*
 * Click listener that passes its fragment to the static CallFragment.hideChatPanels.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class CallHidePanelsClickListener implements View.OnClickListener {
    /**
     * The fragment whose chat panels are hidden.
     */
    private final CallFragment fragment;
    public CallHidePanelsClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Any click on this view hides the chat panels.
        CallFragment.hideChatPanels(fragment);
    }
}
