package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Model.RegionItem;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase.SyncKey;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 서버로부터 국가 필터정보를 받는 응답처리함수
 */

final class RegionResponseHandler extends ResponseHandler {

    /**
     * Any parse error skips both the save and updateSyncDate, but onSyncFinished below still runs
     * for COUNTRY_FILTER.
     */
    final LoginActivity activity;

    RegionResponseHandler(LoginActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String response_string = new String(responseBody);
        try {
            ArrayList<RegionItem> regionItems = new ArrayList<>();

            JSONArray regionArray = new JSONArray(response_string);
            for (int i = 0; i < regionArray.length(); i++) {
                JSONObject region = regionArray.getJSONObject(i);

                RegionItem item = new RegionItem();
                // Each element needs a nested "region" object and a "filterId". One missing key
                // aborts the whole list, so nothing is stored.
                item.setRegionId(region.getJSONObject("region").getString("regionId"));
                item.setRegionName(region.getJSONObject("region").getString("regionName"));
                item.setFilterId(region.getString("filterId"));

                regionItems.add(item);
            }

            // Replaces the whole stored "FilterInfo" string. An empty array stores an empty JSON
            // list.
            AppUtils.putSharedString("FilterInfo", new Gson().toJson(regionItems));
            activity.syncManager.updateSyncDate(SyncKey.COUNTRY_FILTER.name());

        } catch (Exception e) {
            "CALL CATCH : ".concat(e.toString());
            DebugLog.logStackTrace();
            e.printStackTrace();
        }

        // Runs after success and after a parse failure alike, so onSyncFinished is called whether
        // or not the sync date was stored.
        activity.onSyncFinished(SyncKey.COUNTRY_FILTER.name());
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // On failure onSyncFinished is never called; only the retry message is shown and the
        // loading dialog closed.
        super.onFailure(statusCode, headers, responseBody, error);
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
