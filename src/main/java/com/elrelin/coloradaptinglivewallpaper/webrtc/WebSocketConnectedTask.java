/*
 * Handles the server's registered reply for the client: it stores the room id and, unless the
 * client is in direct call mode, builds the call parameters and marks the client connected.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient.CallEventInfo;

/**
 * The server accepted this client into its room. After a search this is when the room is joined;
 * the direct and room paths make their call parameters themselves when they register.
 */
final class WebSocketConnectedTask implements Runnable {
    private final WebSocketRTCClient client;
    private final String clientId;
    private final String roomId;

    public WebSocketConnectedTask(final WebSocketRTCClient client, final String clientId, final String roomId) {
        this.client = client;
        this.clientId = clientId;
        this.roomId = roomId;
    }

    @Override
    public void run() {
        new StringBuilder().append(client.hashCode()).append(" registered ").append(clientId).append(" in ").append(roomId);
        DebugLog.debug();
        // roomId is stored first because the CallEventInfo built below reads client.roomId.
        client.roomId = roomId;
        // In direct call mode only the room id is stored, and this task does not mark the client
        // CONNECTED.
        if (!client.fromDirectCallMode) {
            // Run here rather than posted, so that the listener hears of the room before any
            // offer or candidate the server relays right after the registration.
            new SignalingParametersTask(client, new CallEventInfo(client.iceServers, client.initiator, client.clientId, client.roomId, client.roomUrl)).run();
        }
    }
}
