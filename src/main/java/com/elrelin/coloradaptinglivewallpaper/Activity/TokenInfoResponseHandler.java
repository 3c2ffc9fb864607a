/*
 * Turns the server's token list into a map from tokenId to tokenUseValue. It saves the map as JSON
 * under pref_token_cost in shared preferences and puts it in the memory cache under
 * CASH_KEY_TOKEN_COST. It then updates the TOKEN_INFO sync date and calls onSyncFinished, which
 * also runs when parsing fails. On an HTTP failure onSyncFinished is not called; only a retry
 * toast is posted and the loading dialog closed.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase.SyncKey;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * 서버로부터 토큰정보를 받는 응답처리함수
 */

final class TokenInfoResponseHandler extends ResponseHandler {
    final LoginActivity activity;

    TokenInfoResponseHandler(LoginActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String response_string = new String(responseBody);
        try {
            "tokenInfoLookup : ".concat(response_string);
            DebugLog.logDebug();
            JSONArray items = new JSONArray(response_string);
            // Example: [{"tokenId":"a","tokenUseValue":3},{"tokenId":"a","tokenUseValue":5}]
            // yields {"a":5}, because a repeated tokenId overwrites the earlier entry.
            final HashMap<String, Integer> tokenCostMap = new HashMap<>();
            for (int i = 0; i < items.length(); i++) {
                // A missing key or a non-integer tokenUseValue throws and ends the loop. Both
                // stores and the sync date update come after the loop, so nothing from this
                // response is saved.
                tokenCostMap.put(items.getJSONObject(i).getString("tokenId"), items.getJSONObject(i).getInt("tokenUseValue"));
            }

            // Sharedpreferences에 요구토큰목록 저장
            AppUtils.putSharedString(activity.getString(R.string.pref_token_cost), new Gson().toJson(tokenCostMap));

            // Memory Cash에 요구토큰목록 저장
            CacheManager.getInstance().put(CashKey.CASH_KEY_TOKEN_COST, tokenCostMap);

            activity.syncManager.updateSyncDate(SyncKey.TOKEN_INFO.name());

        } catch (Exception e) {
            "Exception : ".concat(e.toString());
            DebugLog.logDebug();
        }

        // Reached after success and after a caught parse error alike.
        activity.onSyncFinished(SyncKey.TOKEN_INFO.name());
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        super.onFailure(statusCode, headers, responseBody, error);
        // As in the other handlers, the retry toast is shown only from the posted runnable.
        activity.handler.post(new Runnable() {
            @Override
            public final void run() {
                AppUtils.showToastFromResource(activity, R.string.LN_RETRY);
                if ((activity.loadingDialog) != null && activity.loadingDialog.isShowing()) {
                    activity.loadingDialog.dismiss();
                }
            }
        });
    }
}
