/*
 * Handles a dialog button in CallFragment that accepts a private chat. It reads the peer from the
 * shared map and sends them an XMPP private-chat message tagged with the ACCEPT state's ordinal.
 * It then hides the fragment's report and private-chat buttons and shows a confirmation toast. The
 * fragment's rootView must already be inflated, since both buttons are looked up in it, and
 * AppConfig.currentUser must be set, because its name is formatted into the message.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;
import android.view.View;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;

import java.util.HashMap;
import java.util.Locale;

final class CallAcceptPrivateChatListener implements DialogInterface.OnClickListener {
    private final CallFragment fragment;

    /**
     * Must hold a UserInfo under the key "userInfo"; if that key is absent, onClick throws a
     * NullPointerException when it reads the peer's call number.
     */
    private final HashMap userInfoMap;

    public CallAcceptPrivateChatListener(CallFragment fragment, HashMap map) {
        this.fragment = fragment;
        this.userInfoMap = map;
    }

    // android.content.DialogInterface$OnClickListener
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CallFragment fragment = this.fragment;
        UserInfo userInfo = (UserInfo) userInfoMap.get("userInfo");
        int ordinal = AppConfig.FriendRequestState.ACCEPT.ordinal();
        // The acceptance message is written in the peer's language
        XmppManager.getInstance().sendPrivateChatMessage(userInfo.getUserCallNumber(), String.format(AppUtils.localizedResources(fragment.getContext(), new Locale(userInfo.getLanguageCode())).getString(R.string.LN_RECV_ACCEPT_PRIVATE_CHAT), AppConfig.currentUser.getUserName()), ordinal);
        // The report and private-chat buttons are hidden only after the message
        // has been sent.
        fragment.rootView.findViewById(R.id.report_btn).setVisibility(View.GONE);
        fragment.rootView.findViewById(R.id.btn_private_chat).setVisibility(View.GONE);
        AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_START_PRIVATE_CHAT);
    }
}
