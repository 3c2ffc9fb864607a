/*
 * Handles the HTTP response to accepting a friend request during a direct call. On success it
 * marks the stored friend NORMAL, stores the ACCEPT relation, and sends a message in the other
 * user's language through respondFriendRequest. It then tells the MainActivity friend list about
 * the user with ADD_USER and shows a local toast. On failure it runs the base handler and adds a
 * toast for 403 or 404. Both callbacks run checkIsOnMainThread first and only log it if it throws.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.Context;
import android.content.res.Resources;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.util.HashMap;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

/**
 * Handles the server's answer to accepting a friend request from the given user.
 */
final class FriendAcceptResponseHandler extends ResponseHandler {
   final DirectCallActivity activity;
   /**
    * The user whose request is accepted. Its call number keys every database update, and its
    * language code picks the message language.
    */
   final UserInfo user;

   FriendAcceptResponseHandler(DirectCallActivity activity, Context context, UserInfo user) {
      super(context);
      this.activity = activity;
      this.user = user;
   }

   @Override
   public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
      DebugLog.logTrace();

      // An IllegalStateException from checkIsOnMainThread is only logged, so the accept still goes
      // on.
      try {
         DirectCallActivity.checkIsOnMainThread(this.activity);
      } catch (IllegalStateException e) {
         e.printStackTrace();
      }

      FriendItem friend = AppDatabase.getInstance().getFriend(this.user.getUserCallNumber());
      friend.setFriendStatusCode("NORMAL");
      // updateFriend writes back the same object read above, now with status NORMAL. Both database
      // updates finish before the message is sent.
      AppDatabase.getInstance().updateFriend(friend);
      // The enum ordinal is what gets stored. Reordering AppConfig.FriendAction would change how
      // existing rows are read.
      AppDatabase.getInstance().updateRelationStatus(this.user.getUserCallNumber(), AppConfig.FriendAction.ACCEPT.ordinal());
      // Resources use the other user's language code, so the accept message is written in their
      // language.
      Resources resources = AppUtils.localizedResources(this.activity, new Locale(this.user.getLanguageCode()));
      DirectCallActivity activity = this.activity;
      UserInfo user = this.user;
      // The format string is filled with the current user's name from AppConfig.currentUser, not
      // with the accepted user's name.
      String acceptMessage = String.format(resources.getString(R.string.LN_FRIEND_RECV_ACCEPT), AppConfig.currentUser.getUserName());
      // FriendIgnoreResponseHandler makes the same call, with IGNORE and an empty text.
      DirectCallActivity.respondFriendRequest(activity, user, acceptMessage, AppConfig.FriendAction.ACCEPT);
      HashMap<String, Object> params = new HashMap<>();
      // The event carries only the call number, under the key userCallNumber.
      params.put("userCallNumber", this.user.getUserCallNumber());
      MainActivity mainActivity = MainActivity.getInstance();
      // The friend list is only told about the new user while a MainActivity instance exists.
      // Otherwise the event is dropped.
      if (mainActivity != null) {
         mainActivity.dispatchToFragment(11, AppEvent.ADD_USER, params);
      }

      // This toast is for the local user, so it uses the app's own language.
      AppUtils.showToast(this.activity, String.format(this.activity.getString(R.string.LN_FRIEND_ACCEPT_FRIEND), this.user.getUserName()));
   }

   @Override
   public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
      // The base handler's failure handling runs first, before the status-specific toasts.
      super.onFailure(statusCode, headers, responseBody, error);

      try {
         DirectCallActivity.checkIsOnMainThread(this.activity);
      } catch (IllegalStateException e) {
         e.printStackTrace();
      }

      // Only 403 and 404 get their own message. Other failure codes get nothing beyond what the
      // base handler does.
      if (statusCode == 403) {
         AppUtils.showToastFromResource(this.activity, R.string.LN_FRIEND_STOP_USER);
      } else if (statusCode == 404) {
         AppUtils.showToastFromResource(this.activity, R.string.LN_FRIEND_LEAVE_USER);
      }

   }
}
