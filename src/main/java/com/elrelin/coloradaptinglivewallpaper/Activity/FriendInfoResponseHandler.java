/*
 * Parses the FRIEND_INFO reply, a JSON array of user objects, into UserInfo instances keyed by
 * call number. The map goes to syncManager.updateUsers, and the sync date is then recorded. Like
 * the other sync handlers, it always calls onSyncFinished after a success reply. A failed request
 * posts a retry toast and closes the loading dialog without advancing the sequence.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Handles the FRIEND_INFO sync reply: a JSON array of user objects, stored by call number.
 */
final class FriendInfoResponseHandler extends ResponseHandler {
    /**
     * Supplies the syncManager, handler, loadingDialog and onSyncFinished used below.
     */
    final LoginActivity activity;

    FriendInfoResponseHandler(LoginActivity loginActivity, Context context) {
        super(context);
        this.activity = loginActivity;
    }

    @Override
    public final void onSuccess(int i, final Header[] headers, final byte[] responseBody) {
        try {
            DebugLog.logCall();
            // A null or non-array body throws inside the try, so it is caught and the step is
            // still reported finished.
            JSONArray jsonArray = new JSONArray(new String(responseBody));
            HashMap<String, UserInfo> map = new HashMap<>();
            // Any exception inside this loop skips the store and the sync date, but finishSync
            // below still runs.
            for (int index = 0; index < jsonArray.length(); index++) {
                // Each element is turned back into a JSON string so AppUtils.fromJson can map it
                // onto UserInfo.
                UserInfo userInfo = AppUtils.fromJson(jsonArray.getJSONObject(index).toString(), UserInfo.class);
                // Entries sharing a call number overwrite each other in the map, so the last one
                // in the array is kept.
                map.put(userInfo.getUserCallNumber(), userInfo);
            }
            // An empty array leaves stored users untouched but still updates the sync date.
            if (!map.isEmpty()) {
                // All users go to the database in one call, after the whole array has parsed.
                this.activity.syncManager.updateUsers(map);
            }
            this.activity.syncManager.updateSyncDate(AppDatabase.SyncKey.FRIEND_INFO.name());
        } catch (Exception e) {
            new StringBuilder("Exception : ").append(e.toString());
            DebugLog.logCall();
        }
        this.activity.onSyncFinished(AppDatabase.SyncKey.FRIEND_INFO.name());
    }

    @Override
    public final void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
        // The base ResponseHandler handles the failure before the toast is posted.
        super.onFailure(i, headers, responseBody, error);
        this.activity.handler.post(new Runnable() {
            @Override
            public final void run() {
                AppUtils.showToastFromResource(FriendInfoResponseHandler.this.activity, R.string.LN_RETRY);
                if (FriendInfoResponseHandler.this.activity.loadingDialog != null && FriendInfoResponseHandler.this.activity.loadingDialog.isShowing()) {
                    FriendInfoResponseHandler.this.activity.loadingDialog.dismiss();
                }
            }
        });
    }
}
