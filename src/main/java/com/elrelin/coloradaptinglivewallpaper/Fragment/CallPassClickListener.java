/*
 * Click listener that only sends its fragment to the static CallFragment.onPassClicked.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class CallPassClickListener implements View.OnClickListener {
    /**
     * The fragment passed along on every click.
     */
    final CallFragment fragment;

    CallPassClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Delegates the pass button click to static onPassClicked.
        CallFragment.onPassClicked(this.fragment);
    }
}
