/*
 * Dialog button listener that sends a rejection notice to the user stored under "userInfo" in the
 * extras map. The text is the LN_RECV_REJECT_PRIVATE_CHAT string resolved in the recipient's
 * language code and filled with the current user's name. It is sent over XMPP together with the
 * IGNORE friend-request state's ordinal.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;

import java.util.HashMap;
import java.util.Locale;

final class RejectPrivateChatListener implements DialogInterface.OnClickListener {
    private final CallFragment fragment;
    private final HashMap extras;
    public RejectPrivateChatListener(CallFragment fragment, HashMap extras) {
        this.fragment = fragment;
        this.extras = extras;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UserInfo userInfo = (UserInfo)extras.get("userInfo");
        // Only the enum's ordinal is sent, so reordering FriendRequestState changes the number the
        // receiver gets.
        AppConfig.FriendRequestState requestState = AppConfig.FriendRequestState.IGNORE;
        XmppManager.getInstance().sendPrivateChatMessage(userInfo.getUserCallNumber(), String.format(AppUtils.localizedResources(fragment.getContext(), new Locale(userInfo.getLanguageCode())).getString(R.string.LN_RECV_REJECT_PRIVATE_CHAT), AppConfig.currentUser.getUserName()), requestState.ordinal());
    }
}
