/*
 * Tells the other side which local candidates to drop, all in one message, and only while the
 * client is CONNECTED.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * Sends {"type":"remove-candidates","candidates":[{label,id,candidate}, ...]}.
 */
final class SendRemoveCandidatesTask implements Runnable {
    private final WebSocketRTCClient client;
    private final IceCandidate[] candidates;

    public SendRemoveCandidatesTask(final WebSocketRTCClient client, final IceCandidate[] candidates) {
        this.client = client;
        this.candidates = candidates;
    }

    @Override
    public void run() {
        if (client.state != WebSocketRTCClient.ConnectionState.CONNECTED) {
            client.reportError("Sending ICE candidate removals in non connected state.");
            return;
        }
        JSONArray jsonArray = new JSONArray();
        // Each entry has the label, id and candidate keys from
        // SendIceCandidateTask.toJsonCandidate but no type key. An empty array still sends a
        // message, with an empty candidates list.
        for (IceCandidate candidate : candidates) {
            jsonArray.put(SendIceCandidateTask.toJsonCandidate(candidate));
        }
        JSONObject json = new JSONObject();
        WebSocketRTCClient.putJsonValue(json, "type", "remove-candidates");
        WebSocketRTCClient.putJsonValue(json, "candidates", jsonArray);
        client.webSocket.send(json.toString());
    }
}
