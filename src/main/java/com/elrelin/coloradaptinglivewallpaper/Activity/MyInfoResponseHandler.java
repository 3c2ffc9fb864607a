/*
 * Processes the server's reply to the MY_INFO user-info request made during sync. On success, the
 * body is parsed into a UserInfo and stored through the activity's syncManager under
 * AppConfig.userName. The MY_INFO sync date is then recorded and onSyncFinished is told the step
 * is done. On failure, the base ResponseHandler handling runs first. Then a retry toast is shown
 * and the loading dialog is closed from a task posted to the handler.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import org.json.JSONObject;

/**
 * Handles the MY_INFO sync reply by storing the returned user under the current user name, then
 * recording when that sync ran.
 */
final class MyInfoResponseHandler extends ResponseHandler {
    final LoginActivity activity;

    MyInfoResponseHandler(LoginActivity loginActivity, Context context) {
        super(context);
        this.activity = loginActivity;
    }

    @Override
    public final void onSuccess(int i, Header[] headers, byte[] responseBody) {
        try {
            // The body is parsed to a JSONObject and turned back into a string before
            // AppUtils.fromJson maps it. A body that is not a valid JSON object therefore throws
            // here and skips both the user update and the sync-date write.
            UserInfo userInfo = AppUtils.fromJson(new JSONObject(new String(responseBody)).toString(), UserInfo.class);
            // A null result leaves the stored user as it was, but the sync date below is still
            // recorded.
            if (userInfo != null) {
                this.activity.syncManager.updateUser(AppConfig.userName, userInfo);
            }
            this.activity.syncManager.updateSyncDate(AppDatabase.SyncKey.MY_INFO.name());
        } catch (Exception e) {
            new StringBuilder("Exception : ").append(e.toString());
            DebugLog.logCall();
        }
        // Runs after both a normal and a caught-exception path, so a success reply always reports
        // the MY_INFO step finished.
        this.activity.onSyncFinished(AppDatabase.SyncKey.MY_INFO.name());
    }

    @Override
    public final void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
        super.onFailure(i, headers, responseBody, error);
        // The retry toast and dialog dismissal are posted through the activity's handler instead
        // of running in this callback.
        this.activity.handler.post(new Runnable() {
            @Override
            public final void run() {
                AppUtils.showToastFromResource(MyInfoResponseHandler.this.activity, R.string.LN_RETRY);
                if (MyInfoResponseHandler.this.activity.loadingDialog != null && MyInfoResponseHandler.this.activity.loadingDialog.isShowing()) {
                    MyInfoResponseHandler.this.activity.loadingDialog.dismiss();
                }
            }
        });
    }
}
