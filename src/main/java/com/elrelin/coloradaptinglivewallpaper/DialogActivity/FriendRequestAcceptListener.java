/*
 * A dialog button handler that sends an accept reply for a friend request from the held UserInfo.
 * It builds request parameters, then calls ApiClient.respondFriendRequest with the user's call
 * number and a FriendAcceptResponseHandler built from the activity.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.DialogInterface;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.loopj.android.http.RequestParams;

final class FriendRequestAcceptListener implements DialogInterface.OnClickListener {
    private final DirectCallActivity activity;
    private final UserInfo userInfo;

    public FriendRequestAcceptListener(DirectCallActivity directCallActivity, UserInfo userInfo) {
        this.activity = directCallActivity;
        this.userInfo = userInfo;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DirectCallActivity activity = this.activity;
        UserInfo userInfo = this.userInfo;
        RequestParams params = new RequestParams();
        // The status code is sent as the enum constant's name, so renaming ACCEPT changes the
        // value sent.
        params.put("friendRequestStatusCode", AppConfig.FriendAction.ACCEPT.name());
        // The returned instance is discarded, and the request goes through the static method
        // below.
        ApiClient.getInstance();
        ApiClient.respondFriendRequest(userInfo.getUserCallNumber(), params,
                new FriendAcceptResponseHandler(activity, activity, userInfo));
    }
}
