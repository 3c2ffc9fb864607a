/*
 * Posted to the WebSocketRTCClient's handler by sendOffer, it sends the local offer SDP over the
 * web socket as a JSON object with sdp and type fields.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import org.json.JSONObject;
import org.webrtc.SessionDescription;

final class SendOfferTask implements Runnable {
    private final WebSocketRTCClient client;
    private final SessionDescription description;

    public SendOfferTask(final WebSocketRTCClient client, final SessionDescription description) {
        this.client = client;
        this.description = description;
    }

    @Override
    public void run() {
        // The client's state must be CONNECTED; otherwise an error is reported and nothing is
        // sent.
        if (client.state != WebSocketRTCClient.ConnectionState.CONNECTED) {
            client.reportError("Sending offer SDP in non connected state.");
            return;
        }
        JSONObject json = new JSONObject();
        WebSocketRTCClient.putJsonValue(json, "sdp", description.description);
        WebSocketRTCClient.putJsonValue(json, "type", "offer");
        DebugLog.debug();
        client.webSocket.send(json.toString());
    }
}
