/*
 * Handles a dialog button that starts a private chat. It hides the report and private-chat buttons
 * in the fragment's rootView, sends a message with code 1 and an empty body through the fragment's
 * chatSession, and then shows a confirmation toast.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;
import android.view.View;

import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;

final class CallStartPrivateChatClickListener implements DialogInterface.OnClickListener {
    private final CallFragment fragment;

    public CallStartPrivateChatClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    // android.content.DialogInterface$OnClickListener
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CallFragment fragment = this.fragment;
        // Unlike the accept path, this one hides the buttons before the message is sent.
        fragment.rootView.findViewById(R.id.report_btn).setVisibility(View.GONE);
        fragment.rootView.findViewById(R.id.btn_private_chat).setVisibility(View.GONE);
        fragment.chatSession.sendMessage(1, "");
        AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_START_PRIVATE_CHAT);
    }
}
