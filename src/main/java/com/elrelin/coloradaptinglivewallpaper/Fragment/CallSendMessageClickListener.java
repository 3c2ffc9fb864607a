/*
 * Connects a view click to CallFragment.sendChatText; the clicked view itself is not used.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

/**
 * Any click on the bound view calls CallFragment.sendChatText for the captured fragment.
 */
final class CallSendMessageClickListener implements View.OnClickListener {
    /**
     * The fragment whose chat text is sent on every click.
     */
    private final CallFragment fragment;

    public CallSendMessageClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    // android.view.View$OnClickListener
    @Override
    public final void onClick(View v) {
        CallFragment.sendChatText(fragment);
    }
}
