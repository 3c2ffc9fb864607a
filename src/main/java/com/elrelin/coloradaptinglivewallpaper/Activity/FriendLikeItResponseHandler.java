/*
 * Stores per-friend like counts from the FRIEND_LIKE_IT sync reply in UserLikeItTable. Each array
 * entry becomes a LikeItModel whose receiver is the entry's call number and whose sender is
 * AppConfig.userName. That global therefore has to hold the current call number, which the token
 * and auto-login handlers set. Rows are written one by one through syncManager's writable
 * database. The sync date is then recorded, and the step is reported finished.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.LikeItModel;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the FRIEND_LIKE_IT sync: each entry becomes a row with the friend as receiver and the
 * current user as sender.
 */
final class FriendLikeItResponseHandler extends ResponseHandler {
    /**
     * Supplies syncManager, handler, loadingDialog and onSyncFinished.
     */
    final LoginActivity activity;

    FriendLikeItResponseHandler(LoginActivity loginActivity, Context context) {
        super(context);
        this.activity = loginActivity;
    }

    @Override
    public final void onSuccess(int i, Header[] headers, byte[] responseBody) {
        try {
            DebugLog.logDebug();
            // A null or non-array body throws inside the outer try, so no rows are written and the
            // step is still reported finished.
            JSONArray jsonArray = new JSONArray(new String(responseBody));
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject jsonObject = jsonArray.getJSONObject(index);
                // A missing userCallNumber or likeItCount throws out of the whole loop, skipping
                // later entries and the sync date; rows already written stay.
                String userCallNumber = jsonObject.getString("userCallNumber");
                int likeItCount = jsonObject.getInt("likeItCount");
                // The model only carries the three values into the ContentValues below.
                LikeItModel likeItModel = new LikeItModel();
                likeItModel.setReceiver(userCallNumber);
                // Example: entry {"userCallNumber":"A","likeItCount":3} with userName "B" yields
                // receiver A, sender B, count 3.
                likeItModel.setSender(AppConfig.userName);
                likeItModel.setLikeItCount(likeItCount);
                AppDatabase database = this.activity.syncManager;
                DebugLog.logDebug();
                // Each array entry gets its own transaction, so one failed insert does not undo
                // earlier rows.
                SQLiteDatabase writableDatabase = database.getWritableDatabase();
                try {
                    ContentValues values = new ContentValues();
                    values.put("senderCallNumber", likeItModel.getSender());
                    values.put("receiverCallNumber", likeItModel.getReceiver());
                    // ContentValues.put takes a boxed Integer for this column.
                    values.put("likeItCount", Integer.valueOf(likeItModel.getLikeItCount()));
                    writableDatabase.beginTransaction();
                    // When the table's constraints match an existing row, that row is replaced
                    // instead of the insert failing, so a repeated sync overwrites counts.
                    writableDatabase.insertWithOnConflict("UserLikeItTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    writableDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    // A failing insert is only printed, and the loop carries on with the next
                    // entry.
                    e.printStackTrace();
                } finally {
                    // Without setTransactionSuccessful having run, ending the transaction rolls
                    // this row back.
                    writableDatabase.endTransaction();
                }
            }
            // Reached even if some inserts failed, because those exceptions are caught inside the
            // loop.
            this.activity.syncManager.updateSyncDate(AppDatabase.SyncKey.FRIEND_LIKE_IT.name());
        } catch (Exception e) {
            new StringBuilder("CALL CATCH : ").append(e.toString());
            DebugLog.logDebug();
            e.printStackTrace();
        }
        // Runs on a success reply even when parsing failed, so the sync step is always reported
        // finished.
        this.activity.onSyncFinished(AppDatabase.SyncKey.FRIEND_LIKE_IT.name());
    }

    @Override
    public final void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
        // The base ResponseHandler handles the failure before the toast is posted.
        super.onFailure(i, headers, responseBody, error);
        // On failure the retry toast and dialog dismissal are posted through the activity's
        // handler.
        this.activity.handler.post(new Runnable() {
            @Override
            public final void run() {
                AppUtils.showToastFromResource(FriendLikeItResponseHandler.this.activity, R.string.LN_RETRY);
                if (FriendLikeItResponseHandler.this.activity.loadingDialog != null && FriendLikeItResponseHandler.this.activity.loadingDialog.isShowing()) {
                    FriendLikeItResponseHandler.this.activity.loadingDialog.dismiss();
                }
            }
        });
    }
}
