/*
 * Dialog button listener that answers a friend request with the ignore status. On any click it
 * builds request params holding friendRequestStatusCode and calls ApiClient.respondFriendRequest
 * with the held user's call number. The reply goes to a FriendIgnoreResponseHandler, which
 * receives the activity twice and the same UserInfo. The dialog and the pressed button are not
 * examined.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.DialogInterface;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.loopj.android.http.RequestParams;

final class FriendRequestIgnoreListener implements DialogInterface.OnClickListener {
    private final DirectCallActivity activity;
    private final UserInfo userInfo;

    public FriendRequestIgnoreListener(DirectCallActivity activity, UserInfo userInfo) {
        this.activity = activity;
        this.userInfo = userInfo;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RequestParams requestParams = new RequestParams();
        // name() sends the constant name "IGNORE", so renaming that constant changes what the
        // server receives. FriendIgnoreResponseHandler handles the response.
        requestParams.put("friendRequestStatusCode", AppConfig.FriendAction.IGNORE.name());
        ApiClient.getInstance().respondFriendRequest(userInfo.getUserCallNumber(), requestParams, new FriendIgnoreResponseHandler(activity, activity, userInfo));
    }
}
