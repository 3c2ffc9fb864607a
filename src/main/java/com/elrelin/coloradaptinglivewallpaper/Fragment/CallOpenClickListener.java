package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

/**
 * Any click on the bound view runs showPrivateChatRequest for the captured fragment.
 */
final class CallOpenClickListener implements View.OnClickListener {
    private final CallFragment fragment;

    public CallOpenClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    // android.view.View$OnClickListener
    @Override
    public final void onClick(View v) {
        CallFragment.showPrivateChatRequest(fragment);
    }
}
