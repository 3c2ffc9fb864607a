/*
 * Maps a view click onto CallFragment.clearBlur, and the fragment is its only state.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

/**
 * Any click on the bound view calls CallFragment.clearBlur for the captured fragment.
 */
final class CallUnblurClickListener implements View.OnClickListener {
    /**
     * The same fragment is cleared on every click.
     */
    private final CallFragment fragment;

    public CallUnblurClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    // android.view.View$OnClickListener
    @Override
    public final void onClick(View v) {
        CallFragment.clearBlur(fragment);
    }
}
