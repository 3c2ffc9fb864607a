/*
 * Reconciles local data with the server friend list for the FRIEND sync step. First, if friends
 * are stored locally, any local call number the server no longer lists loses its chats, friend,
 * history, last-chat and user rows and its profile image. Next, each server entry becomes a
 * FriendItem, its request status code is mapped to a FriendAction ordinal, and the friend row is
 * updated or inserted; a user row is added when none exists. Afterwards the sync date is stored,
 * but only after a full pass, and onSyncFinished is always called after a success reply.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Response handler for the friend list lookup. It reconciles the local friend, history, chat, user
 * and profile image data with the server's list, then reports the FRIEND sync step as done.
 */
final class FriendListResponseHandler extends ResponseHandler
{
    /**
     * Supplies the syncManager database, handler, loadingDialog and onSyncFinished.
     */
    final LoginActivity loginActivity;

    FriendListResponseHandler(LoginActivity activity, Context context)
    {
        super(context);
        loginActivity = activity;
    }

    @Override
    public final void onSuccess(int statusCode, Header headers[], byte responseBody[])
    {
        // Decoded outside the try, so a null body throws out of onSuccess before any pruning and
        // onSyncFinished is not reached.
        String response = new String(responseBody);
        (new StringBuilder("friendListLookup CALL : ")).append(response);
        DebugLog.log();
        try
        {
            JSONArray friendArray = new JSONArray(response);
            // The map's keys are compared with each server entry's friendUserCallNumber below.
            HashMap<String, FriendItem> friends = loginActivity.syncManager.getFriends();
            // Friends missing from the server list are removed locally
            if (!friends.isEmpty())
            {
                // Removing every listed number leaves only the stale ones in the map, whatever the
                // two counts are.
                for (int j = 0; j < friendArray.length(); j++)
                {
                    JSONObject friendJson = friendArray.getJSONObject(j);
                    // A number that is only on the server is not in the map and removes nothing.
                    // Example: local {A, B, C} and server [B, D] leave {A, C}, which are then
                    // deleted. A missing key throws and skips all later steps.
                    friends.remove(friendJson.getString("friendUserCallNumber"));
                }

                // The loop reads the map while deleting rows from the database, never from the map
                // itself.
                for (String callNumber : friends.keySet())
                {
                    // Each stale number loses, in this order: its chats, FriendTable row,
                    // HistoryTable row, last chat, UserTable row and profile image. Each table
                    // delete has its own transaction, so a failing delete is printed and the later
                    // ones still run.
                    AppDatabase database = loginActivity.syncManager;
                    database.deleteChats(callNumber);
                    DebugLog.log();
                    SQLiteDatabase db = database.getWritableDatabase();
                    try
                    {
                        // The call number is passed as a bound argument for the userCallNumber=?
                        // placeholder.
                        db.beginTransaction();
                        db.delete("FriendTable", "userCallNumber=?", new String[] {
                            callNumber
                        });
                        db.setTransactionSuccessful();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // If setTransactionSuccessful did not run, ending the transaction rolls
                        // back this delete only.
                        db.endTransaction();
                    }
                    DebugLog.log();
                    db = database.getWritableDatabase();
                    try
                    {
                        db.beginTransaction();
                        db.delete("HistoryTable", "userCallNumber=?", new String[] {
                            callNumber
                        });
                        db.setTransactionSuccessful();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        db.endTransaction();
                    }
                    database.deleteLastChat(callNumber);
                    DebugLog.log();
                    db = database.getWritableDatabase();
                    try
                    {
                        db.beginTransaction();
                        db.delete("UserTable", "userCallNumber=?", new String[] {
                            callNumber
                        });
                        db.setTransactionSuccessful();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        db.endTransaction();
                    }
                    // The profile image is removed last, after all table rows for this number.
                    database.deleteProfileImg(callNumber);
                }

            }
            // Every server entry is inserted or updated, whether or not pruning ran.
            for (int index = 0; index < friendArray.length(); index++)
            {
                JSONObject friendJson = friendArray.getJSONObject(index);
                // The whole entry is mapped onto FriendItem first; the status branch below may
                // then replace its relation status.
                FriendItem friendItem = AppUtils.fromJson(friendJson.toString(), FriendItem.class);
                // A missing friendRequestStatusCode throws, ending the loop so the sync date is
                // not stored; entries already written stay.
                String requestStatus = friendJson.getString("friendRequestStatusCode");
                // The status code is matched against FriendAction names and stored as the ordinal,
                // so reordering that enum changes the stored values. An unrecognised code keeps
                // whatever relation status came from the JSON.
                if (requestStatus.equals(com.elrelin.coloradaptinglivewallpaper.Base.AppConfig.FriendAction.REQ.name()))
                {
                    friendItem.setRelationStatus(com.elrelin.coloradaptinglivewallpaper.Base.AppConfig.FriendAction.REQ.ordinal());
                } else
                if (requestStatus.equals(com.elrelin.coloradaptinglivewallpaper.Base.AppConfig.FriendAction.RES_ACCEPT.name()))
                {
                    friendItem.setRelationStatus(com.elrelin.coloradaptinglivewallpaper.Base.AppConfig.FriendAction.RES_ACCEPT.ordinal());
                } else
                if (requestStatus.equals(com.elrelin.coloradaptinglivewallpaper.Base.AppConfig.FriendAction.RES_IGNORE.name()))
                {
                    friendItem.setRelationStatus(com.elrelin.coloradaptinglivewallpaper.Base.AppConfig.FriendAction.RES_IGNORE.ordinal());
                } else
                if (requestStatus.equals(com.elrelin.coloradaptinglivewallpaper.Base.AppConfig.FriendAction.RECV.name()))
                {
                    friendItem.setRelationStatus(com.elrelin.coloradaptinglivewallpaper.Base.AppConfig.FriendAction.RECV.ordinal());
                } else
                if (requestStatus.equals(com.elrelin.coloradaptinglivewallpaper.Base.AppConfig.FriendAction.ACCEPT.name()))
                {
                    friendItem.setRelationStatus(com.elrelin.coloradaptinglivewallpaper.Base.AppConfig.FriendAction.ACCEPT.ordinal());
                } else
                if (requestStatus.equals(com.elrelin.coloradaptinglivewallpaper.Base.AppConfig.FriendAction.IGNORE.name()))
                {
                    friendItem.setRelationStatus(com.elrelin.coloradaptinglivewallpaper.Base.AppConfig.FriendAction.IGNORE.ordinal());
                }
                (new StringBuilder("Friend item : ")).append(friendItem);
                DebugLog.log();
                // Looked up by the friend's call number, the same key used for pruning above.
                int result = loginActivity.syncManager.checkUserInTable("FriendTable", friendItem.getFriendUserCallNumber());
                // A result of 25535 leads to an update and -25535 to an insert. Any other result
                // leaves the friend row untouched.
                if (result == 25535)
                {
                    (new StringBuilder()).append(friendItem.getFriendUserCallNumber()).append(" DATA_UPDATED");
                    DebugLog.log();
                    loginActivity.syncManager.updateFriend(friendItem);
                } else
                if (result == -25535)
                {
                    (new StringBuilder()).append(friendItem.getFriendUserCallNumber()).append(" DATA_INSERTED");
                    DebugLog.log();
                    loginActivity.syncManager.insertFriend(friendItem);
                }
                // A user row is only inserted when missing. Existing user rows are not refreshed
                // here.
                if (loginActivity.syncManager.checkUserInTable("UserTable", friendItem.getFriendUserCallNumber()) == -25535)
                {
                    // The user row is built from the FriendItem's friend user, so friends without
                    // a stored profile still get a UserTable entry.
                    loginActivity.syncManager.insertUser(friendItem.getFriendUser());
                }
            }

            // The sync date is recorded only when the whole list was processed without an
            // exception.
            loginActivity.syncManager.updateSyncDate(AppDatabase.SyncKey.FRIEND.name());
        }
        catch (Exception exception)
        {
            (new StringBuilder("friendListLookup Error : ")).append(exception.toString());
            DebugLog.log();
            exception.printStackTrace();
        }
        // This also runs after an exception, so the sync sequence carries on. A failed parse only
        // skips storing the FRIEND sync date.
        loginActivity.onSyncFinished(AppDatabase.SyncKey.FRIEND.name());
    }

    /**
     * On failure the sequence is not advanced. The retry toast and the dialog dismissal are posted
     * through the activity's handler.
     */
    @Override
    public final void onFailure(int statusCode, Header headers[], byte responseBody[], Throwable error)
    {
        // The base ResponseHandler handles the failure before the toast is posted.
        super.onFailure(statusCode, headers, responseBody, error);
        loginActivity.handler.post(new Runnable() {

            @Override
            public final void run()
            {
                AppUtils.showToastFromResource(loginActivity, R.string.LN_RETRY);
                if (loginActivity.loadingDialog != null && loginActivity.loadingDialog.isShowing())
                {
                    loginActivity.loadingDialog.dismiss();
                }
            }
        });
    }
}
