/*
 * Click listener that routes a view click to CallFragment.handleFriendButton for one fragment.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class CallFriendClickListener implements View.OnClickListener {
    /**
     * A strong reference, so the fragment stays reachable as long as this listener does.
     */
    final CallFragment callFragment;

    CallFriendClickListener(CallFragment fragment) {
        this.callFragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Delegates the friend button click to static handleFriendButton.
        CallFragment.handleFriendButton(this.callFragment);
    }
}
