/*
 * Click handler for the emoticon tab of the effects panel. showEmotionTab then refills the shared
 * effects grid with the emoticons found on disk, or leaves it empty.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

/**
 * Any click on the bound view calls CallFragment.showEmotionTab for the captured fragment.
 */
final class CallEmotionTabClickListener implements View.OnClickListener {
    private final CallFragment fragment;

    public CallEmotionTabClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    // android.view.View$OnClickListener
    @Override
    public final void onClick(View v) {
        CallFragment.showEmotionTab(fragment);
    }
}
