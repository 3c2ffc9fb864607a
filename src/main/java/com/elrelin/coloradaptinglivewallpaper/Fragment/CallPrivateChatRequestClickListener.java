/*
 * Bridges a view click to the static CallFragment.showPrivateChatRequest, and the fragment is all
 * it holds.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

/**
 * Any click on the bound view runs showPrivateChatRequest for the captured fragment.
 */
final class CallPrivateChatRequestClickListener implements View.OnClickListener {
    /**
     * The same fragment is used for every click, as long as the listener is attached.
     */
    private final CallFragment fragment;

    public CallPrivateChatRequestClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    // android.view.View$OnClickListener
    @Override
    public final void onClick(View v) {
        CallFragment.showPrivateChatRequest(fragment);
    }
}
