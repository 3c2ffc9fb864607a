/*
 * Sends the local session description to the other side once the client is CONNECTED, and reports
 * an error instead in any other state.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * Sends the local answer over the WebSocket as {"sdp": ..., "type": "answer"}.
 */
final class SendLocalDescriptionTask implements Runnable {
    private final WebSocketRTCClient client;
    private final SessionDescription description;

    public SendLocalDescriptionTask(final WebSocketRTCClient client, final SessionDescription description) {
        this.client = client;
        this.description = description;
    }

    @Override
    public void run() {
        if (client.state != WebSocketRTCClient.ConnectionState.CONNECTED) {
            client.reportError("Sending answer SDP in non connected state.");
            return;
        }
        JSONObject json = new JSONObject();
        WebSocketRTCClient.putJsonValue(json, "sdp", description.description);
        // The type is the fixed string "answer"; description.type is never read.
        WebSocketRTCClient.putJsonValue(json, "type", "answer");
        // Before registration the channel holds this payload and sends it after the server's
        // registered reply.
        client.webSocket.send(json.toString());
    }
}
