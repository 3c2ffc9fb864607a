/*
 * Handles the HTTP reply to an ignore request for one user. Success first writes the IGNORE status
 * into AppDatabase under the user's call number. It then updates the fragment's relation state for
 * the same UserInfo, with an empty string as the second argument. Failure first lets the
 * ResponseHandler superclass run, then adds a toast for 403 or 404.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.Context;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import cz.msebera.android.httpclient.Header;

/**
 * Handles the reply to marking this user as ignored.
 */
final class CallIgnoreFriendResponseHandler extends ResponseHandler {
    final CallFragment fragment;
    /**
     * The user whose relation changes; its call number keys the database update.
     */
    final UserInfo userInfo;

    CallIgnoreFriendResponseHandler(CallFragment fragment, Context context, UserInfo userInfo) {
        super(context);
        this.fragment = fragment;
        this.userInfo = userInfo;
    }

    @Override

    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

        DebugLog.verbose();
        // Stores IGNORE's ordinal, so reordering FriendAction changes what existing rows mean.
        AppDatabase.getInstance().updateRelationStatus(this.userInfo.getUserCallNumber(), AppConfig.FriendAction.IGNORE.ordinal());

        // The database is updated before the fragment's view state.
        this.fragment.updateRelationStatus(userInfo,"", AppConfig.FriendAction.IGNORE);
    }

    @Override

    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // The superclass runs before any toast chosen below.
        super.onFailure(statusCode, headers, responseBody, error);
        // Only 403 and 404 get toasts. Other codes rely on the base handler.
        if (statusCode == 403) {
            // 차단 유저
            AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_FRIEND_STOP_USER);
        } else if (statusCode == 404) {
            // 이미 탈퇴함.
            AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_FRIEND_LEAVE_USER);
        }
    }
}
