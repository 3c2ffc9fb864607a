/*
 * Fills the client's signaling endpoints from the server info that CacheManager holds under
 * CashKey.CASH_KEY_SERVER_INFO, then calls the client's onWebSocketOpen. It writes straight into
 * the client's package fields and into its webSocket, so it must run before anything that reads
 * them.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import com.elrelin.coloradaptinglivewallpaper.Model.ServerInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;

/**
 * Takes the signaling addresses and ICE servers from the cached server info, then opens the
 * WebSocket. It runs on the client's handler thread.
 */
final class ConnectToRoomTask implements Runnable {
    private final WebSocketRTCClient client;

    public ConnectToRoomTask(final WebSocketRTCClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        ServerInfo serverInfo = (ServerInfo) CacheManager.getInstance().get(CashKey.CASH_KEY_SERVER_INFO);
        // With nothing cached, the task stops after the error and leaves every URL and ICE field
        // as it was.
        if (serverInfo == null) {
            client.reportError("No signaling server info.");
            return;
        }
        client.iceServers = serverInfo.getIceServers();
        client.serverUrl = serverInfo.getWsUrl();
        client.roomUrl = serverInfo.getWsPostUrl();
        // WebSocketChannelClient.connect() opens whatever serverUrl holds, so these copies are
        // made before onWebSocketOpen is called.
        client.webSocket.serverUrl = client.serverUrl;
        client.webSocket.clientId = client.clientId;
        client.onWebSocketOpen();
    }
}
