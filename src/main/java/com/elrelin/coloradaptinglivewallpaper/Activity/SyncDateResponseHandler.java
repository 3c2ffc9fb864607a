/*
 * Handles the reply to the sync-date request. onSuccess parses the JSON body and copies each known
 * SyncKey value present into a static AppDatabase field. It then compares those server values with
 * the values syncManager has stored, fills loginActivity.pendingSyncTypes with the keys to
 * refresh, and calls syncData. Any exception on that path is logged and routed to onFailure.
 * onFailure runs the base ResponseHandler handling, shows a retry toast and dismisses the loading
 * dialog. Because the AppDatabase fields are static, values written here outlive this handler and
 * are what the comparisons below read.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase.SyncKey;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Handler for the sync-date lookup. It caches the server's value for each sync key, then builds
 * the list of sync steps that still need to run.
 */
final class SyncDateResponseHandler extends ResponseHandler
{
    /**
     * The activity whose pendingSyncTypes, syncManager and loadingDialog this handler reads and
     * writes.
     */
    final LoginActivity loginActivity;

    SyncDateResponseHandler(LoginActivity activity, Context context)
    {
        super(context);
        loginActivity = activity;
    }

    @Override
    public final void onSuccess(int statusCode, Header headers[], byte responseBody[])
    {
        // new String(byte[]) decodes the body with the platform default charset.
        String response = new String(responseBody);
        (new StringBuilder("getSyncDate CALL : ")).append(response);
        DebugLog.log();
        try
        {
            // A body that is not a JSON object throws JSONException here. No key is copied, and
            // the catch sends the call to onFailure.
            JSONObject json = new JSONObject(response);
            // Each block below reuses key to look up one SyncKey by its enum name. The has check
            // guards getString, which throws for a name that is not present.
            String key = SyncKey.FRIEND.name();
            // Keys absent from the response keep their previous static values.
            if (json.has(key))
            {
                AppDatabase.friendSyncKey = json.getString(key);
            }
            key = SyncKey.BE_CUTOUT.name();
            if (json.has(key))
            {
                AppDatabase.beCutoutSyncKey = json.getString(key);
            }
            key = SyncKey.SERVER.name();
            if (json.has(key))
            {
                AppDatabase.serverSyncKey = json.getString(key);
            }
            key = SyncKey.COUNTRY_FILTER.name();
            if (json.has(key))
            {
                AppDatabase.countryFilterSyncKey = json.getString(key);
            }
            key = SyncKey.TOKEN_INFO.name();
            if (json.has(key))
            {
                AppDatabase.tokenInfoSyncKey = json.getString(key);
            }
            key = SyncKey.FRIEND_INFO.name();
            if (json.has(key))
            {
                AppDatabase.friendInfoSyncKey = json.getString(key);
            }
            // FRIEND_LIKE_IT is compared below and stored by FriendLikeItResponseHandler, so its server value is kept too.
            key = SyncKey.FRIEND_LIKE_IT.name();
            if (json.has(key))
            {
                AppDatabase.friendLikeItSyncKey = json.getString(key);
            }
            key = SyncKey.ITEM_OVERLAY.name();
            if (json.has(key))
            {
                AppDatabase.itemOverlaySyncKey = json.getString(key);
            }
            key = SyncKey.ITEM_STICKER.name();
            if (json.has(key))
            {
                AppDatabase.itemStickerSyncKey = json.getString(key);
            }
            key = SyncKey.ITEM_TIME_STICKER.name();
            if (json.has(key))
            {
                AppDatabase.itemTimeStickerSyncKey = json.getString(key);
            }
            key = SyncKey.ITEM_EMOTICON.name();
            if (json.has(key))
            {
                AppDatabase.itemEmoticonSyncKey = json.getString(key);
            }
            // The pending list is rebuilt from scratch on every response.
            loginActivity.pendingSyncTypes = new ArrayList<>();
            // Keys of this map are looked up by SyncKey name below; a size of zero selects the
            // full-sync branch.
            HashMap<String, String> syncDates = loginActivity.syncManager.getSyncDates();
            // Nothing stored yet: sync everything
            if (syncDates.size() == 0)
            {
                // The full list has eight entries in a fixed order. It includes MY_INFO, which has
                // no server value copied above. ITEM_OVERLAY, ITEM_STICKER, ITEM_TIME_STICKER and
                // ITEM_EMOTICON are cached above but are never queued by this method.
                loginActivity.pendingSyncTypes.add(SyncKey.FRIEND.name());
                loginActivity.pendingSyncTypes.add(SyncKey.BE_CUTOUT.name());
                loginActivity.pendingSyncTypes.add(SyncKey.SERVER.name());
                loginActivity.pendingSyncTypes.add(SyncKey.COUNTRY_FILTER.name());
                loginActivity.pendingSyncTypes.add(SyncKey.TOKEN_INFO.name());
                loginActivity.pendingSyncTypes.add(SyncKey.FRIEND_INFO.name());
                loginActivity.pendingSyncTypes.add(SyncKey.MY_INFO.name());
                loginActivity.pendingSyncTypes.add(SyncKey.FRIEND_LIKE_IT.name());
                // In this branch requestCodeInfo runs here, and syncData also runs after the list
                // is built below.
                loginActivity.requestCodeInfo();
            } else
            {
                // A key is queued when its stored value is missing or differs from the server's
                // value. For example, stored "A" against server "B" queues FRIEND.
                String stored = syncDates.get(SyncKey.FRIEND.name());
                // A null server field also queues the key: stored.equals(null) returns false, so
                // the comparison does not throw.
                if (stored == null || !stored.equals(AppDatabase.friendSyncKey))
                {
                    loginActivity.pendingSyncTypes.add(SyncKey.FRIEND.name());
                }
                stored = syncDates.get(SyncKey.BE_CUTOUT.name());
                if (stored == null || !stored.equals(AppDatabase.beCutoutSyncKey))
                {
                    loginActivity.pendingSyncTypes.add(SyncKey.BE_CUTOUT.name());
                }
                // SERVER and MY_INFO are queued on every run, whatever is stored.
                loginActivity.pendingSyncTypes.add(SyncKey.SERVER.name());
                stored = syncDates.get(SyncKey.COUNTRY_FILTER.name());
                if (stored == null || !stored.equals(AppDatabase.countryFilterSyncKey))
                {
                    loginActivity.pendingSyncTypes.add(SyncKey.COUNTRY_FILTER.name());
                }
                stored = syncDates.get(SyncKey.TOKEN_INFO.name());
                if (stored == null || !stored.equals(AppDatabase.tokenInfoSyncKey))
                {
                    loginActivity.pendingSyncTypes.add(SyncKey.TOKEN_INFO.name());
                }
                String friendInfoDate = syncDates.get(SyncKey.FRIEND_INFO.name());
                if (friendInfoDate == null || !friendInfoDate.equals(AppDatabase.friendInfoSyncKey))
                {
                    loginActivity.pendingSyncTypes.add(SyncKey.FRIEND_INFO.name());
                }
                // MY_INFO is added between FRIEND_INFO and FRIEND_LIKE_IT, so the order matches
                // the full-sync branch whatever subset is queued. For example, if only BE_CUTOUT
                // differs and the token cost preference exists, the list is BE_CUTOUT, SERVER,
                // MY_INFO.
                loginActivity.pendingSyncTypes.add(SyncKey.MY_INFO.name());
                stored = syncDates.get(SyncKey.FRIEND_LIKE_IT.name());
                if (stored == null || !stored.equals(AppDatabase.friendLikeItSyncKey))
                {
                    loginActivity.pendingSyncTypes.add(SyncKey.FRIEND_LIKE_IT.name());
                }
            }
            // TOKEN_INFO is also queued when the token cost preference is missing, even if its
            // sync value matches.
            if (!loginActivity.pendingSyncTypes.contains(SyncKey.TOKEN_INFO.name()) && AppUtils.getSharedPrefString(loginActivity.getString(R.string.pref_token_cost)) == null)
            {
                // The contains check keeps TOKEN_INFO from appearing twice. When added here, it
                // goes at the end, after FRIEND_LIKE_IT, rather than in its usual place.
                loginActivity.pendingSyncTypes.add(SyncKey.TOKEN_INFO.name());
            }
            // This is skipped if anything above throws, which is then handled as onFailure: the
            // retry toast is shown and the loading dialog closed, so the sequence stops there.
            loginActivity.syncData();
        }
        catch (Exception exception)
        {
            (new StringBuilder("friendListLookup Error : ")).append(exception.toString());
            DebugLog.log();
            exception.printStackTrace();
            // Calling onFailure directly reuses its toast and dialog dismissal. The status code
            // passed along is the success reply's own.
            onFailure(statusCode, headers, responseBody, exception);
        }
    }

    /**
     * Unlike MyInfoResponseHandler, the toast and dismissal run directly in this callback rather
     * than being posted to the activity handler. This method is reached both as the normal failure
     * callback and from the catch in onSuccess.
     */
    @Override
    public final void onFailure(int statusCode, Header headers[], byte responseBody[], Throwable error)
    {
        super.onFailure(statusCode, headers, responseBody, error);
        AppUtils.showToastFromResource(loginActivity, R.string.LN_RETRY);
        // The null and isShowing checks leave things unchanged when the dialog was never created
        // or is already closed.
        if (loginActivity.loadingDialog != null && loginActivity.loadingDialog.isShowing())
        {
            loginActivity.loadingDialog.dismiss();
        }
    }
}
