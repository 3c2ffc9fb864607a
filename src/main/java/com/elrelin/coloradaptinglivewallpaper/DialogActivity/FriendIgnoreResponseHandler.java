/*
 * Handles the HTTP response to ignoring a friend request during a direct call. Success stores the
 * relation and calls respondFriendRequest with the IGNORE action. Failure runs the base handler
 * and maps 403 and 404 to toasts. Unlike the accept handler, it makes no checkIsOnMainThread call
 * and leaves the friend row itself unchanged.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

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
 * Handles the server's answer to ignoring a friend request. On success the relation is stored as
 * IGNORE.
 */
final class FriendIgnoreResponseHandler extends ResponseHandler {
   /**
    * Passed to respondFriendRequest and used as the toast context.
    */
   final DirectCallActivity activity;
   /**
    * Only its call number is read here, to key the relation update. The whole object goes to
    * respondFriendRequest.
    */
   final UserInfo user;

   FriendIgnoreResponseHandler(DirectCallActivity activity, Context context, UserInfo user) {
      super(context);
      this.activity = activity;
      this.user = user;
   }

   @Override
   public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
      DebugLog.logTrace();
      // The relation is stored as the enum ordinal, so the order of AppConfig.FriendAction must
      // stay stable.
      AppDatabase.getInstance().updateRelationStatus(this.user.getUserCallNumber(), AppConfig.FriendAction.IGNORE.ordinal());
      // An ignore carries no text, so an empty message is passed.
      DirectCallActivity.respondFriendRequest(this.activity, this.user, "", AppConfig.FriendAction.IGNORE);
   }

   @Override
   public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
      // Runs before the status checks, so the base handler's handling always comes first.
      super.onFailure(statusCode, headers, responseBody, error);
      // Only 403 and 404 show a toast. Any other failure is left to the base handler.
      if (statusCode == 403) {
         AppUtils.showToastFromResource(this.activity, R.string.LN_FRIEND_STOP_USER);
      } else if (statusCode == 404) {
         AppUtils.showToastFromResource(this.activity, R.string.LN_FRIEND_LEAVE_USER);
      }

   }
}
