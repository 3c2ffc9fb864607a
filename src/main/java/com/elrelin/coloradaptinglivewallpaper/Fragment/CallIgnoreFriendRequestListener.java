/*
 * Handles a dialog button that declines a friend request. It reads the peer from the shared map,
 * builds request parameters carrying the IGNORE action, and passes them to
 * ApiClient.respondFriendRequest for that peer's call number.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

final class CallIgnoreFriendRequestListener implements DialogInterface.OnClickListener {
    private final CallFragment fragment;

    /**
     * Expects a UserInfo under the key "userInfo"; without it, onClick throws a
     * NullPointerException.
     */
    private final HashMap userInfoMap;

    public CallIgnoreFriendRequestListener(CallFragment fragment, HashMap map) {
        this.fragment = fragment;
        this.userInfoMap = map;
    }

    // android.content.DialogInterface$OnClickListener
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CallFragment fragment = this.fragment;
        UserInfo userInfo = (UserInfo) userInfoMap.get("userInfo");
        RequestParams params = new RequestParams();
        // The enum constant's name, IGNORE, is the value sent as the status code.
        params.add("friendRequestStatusCode", AppConfig.FriendAction.IGNORE.name());
        ApiClient.getInstance();
        // CallIgnoreFriendResponseHandler processes the server's reply and receives the fragment,
        // its context and the peer.
        ApiClient.respondFriendRequest(userInfo.getUserCallNumber(), params, new CallIgnoreFriendResponseHandler(fragment, fragment.getContext(), userInfo));
    }
}
