/*
 * Parses the server's connection settings into a ServerInfo, using the signal URL and extra URL
 * from the first SIGNAL entry and building an ICE server list. The list holds the first TURN entry
 * with its username and password, followed by every STURN URL with empty credentials. The
 * ServerInfo is stored on the LoginActivity and as JSON in shared preferences, and then the SERVER
 * sync date is updated. On an HTTP failure it calls no sync callback; it posts a retry toast to
 * the activity's handler and closes the loading dialog.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Model.ServerInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase.SyncKey;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.google.gson.Gson;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * 서버로부터 서버정보를 받는 응답처리함수
 */

final class ServerInfoResponseHandler extends ResponseHandler {
    final LoginActivity activity;

    ServerInfoResponseHandler(LoginActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            JSONObject response = new JSONObject(new String(responseBody));

            // Order matters here: the TURN server is always first in the list, followed by the
            // STURN servers in response order.
            LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
            String wsUrl, wsPostUrl;
            // Only index 0 of SIGNAL and TURN is read, and later entries are ignored. A missing
            // key or an empty array throws JSONException, which is caught below, so nothing is
            // saved.
            wsUrl = response.getJSONArray("SIGNAL").getJSONObject(0).getString("serverUrl");
            wsPostUrl = response.getJSONArray("SIGNAL").getJSONObject(0).getString("extraServerUrl");
            JSONObject TURN = response.getJSONArray("TURN").getJSONObject(0);

            PeerConnection.IceServer iceStunServer = new PeerConnection.IceServer(TURN.getString("serverUrl"), TURN.getString("serverUsername"), TURN.getString("serverPassword"));
            iceServers.add(iceStunServer);

            JSONArray iceSTURN = response.getJSONArray("STURN");
            for (int i = 0; i < iceSTURN.length(); i++) {
                iceServers.add(new PeerConnection.IceServer(iceSTURN.getJSONObject(i).getString("serverUrl"), "", ""));
            }

            // activity.serverInfo is replaced only after every field has parsed, so a parse error
            // leaves the previous value untouched.
            activity.serverInfo = new ServerInfo();
            activity.serverInfo.setWsUrl(wsUrl);
            activity.serverInfo.setWsPostUrl(wsPostUrl);
            activity.serverInfo.setIceServers(iceServers);

            // Server 정보 저장
            AppUtils.putSharedString("ServerInfo", new Gson().toJson(activity.serverInfo));
            activity.syncManager.updateSyncDate(SyncKey.SERVER.name());

        } catch (Exception e) {
            "Exception : ".concat(e.toString());
            DebugLog.logDebug();
        }

        // Called even when parsing failed and SERVER's sync date was not stored.
        activity.onSyncFinished(SyncKey.SERVER.name());
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        super.onFailure(statusCode, headers, responseBody, error);
        activity.handler.post(new Runnable() {
            @Override
            public final void run() {
                AppUtils.showToastFromResource(activity, R.string.LN_RETRY);
                if ((activity.loadingDialog != null) && (activity.loadingDialog.isShowing())) {
                    activity.loadingDialog.dismiss();
                }
            }
        });
    }
}
