/*
 * Dialog button listener that, whatever button is pressed, sends a message with code 2 and empty
 * text through the fragment's chat session, then shows the cancel-private-chat toast.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;

final class CancelPrivateChatListener implements DialogInterface.OnClickListener {
    private final CallFragment fragment;
    public CancelPrivateChatListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.chatSession.sendMessage(2, "");
        AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_CANCEL_PRIVATE_CHAT);
    }
}
