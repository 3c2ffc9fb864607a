/*
 * Dialog button handler for a friend request that arrives during a call. When pressed, it takes
 * the partner's UserInfo from the event data map it was built with and has CallFragment accept the
 * request on the server.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;

import java.util.HashMap;

final class CallAcceptFriendRequestListener implements DialogInterface.OnClickListener {
    private final CallFragment fragment;

    private final HashMap userInfoMap;

    public CallAcceptFriendRequestListener(CallFragment fragment, HashMap map) {
        this.fragment = fragment;
        this.userInfoMap = map;
    }

    // android.content.DialogInterface$OnClickListener
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Expects a UserInfo under "userInfo". A missing key passes null, and any other value type
        // throws ClassCastException.
        fragment.acceptFriendRequest((UserInfo) userInfoMap.get("userInfo"));
    }
}
