/*
 * Serializes one local ICE candidate and sends it through the WebSocket, and refuses unless the
 * client is CONNECTED. The static helper builds the candidate object that SendRemoveCandidatesTask
 * also uses, so both messages describe a candidate the same way.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * Sends one local candidate as {"type":"candidate","label":..,"id":..,"candidate":..}, the form
 * WebSocketRTCClient reads back.
 */
final class SendIceCandidateTask implements Runnable {
    private final WebSocketRTCClient client;
    private final IceCandidate candidate;

    public SendIceCandidateTask(final WebSocketRTCClient client, final IceCandidate candidate) {
        this.client = client;
        this.candidate = candidate;
    }

    @Override
    public void run() {
        if (client.state != WebSocketRTCClient.ConnectionState.CONNECTED) {
            client.reportError("Sending ICE candidate in non connected state.");
            return;
        }
        JSONObject json = toJsonCandidate(candidate);
        WebSocketRTCClient.putJsonValue(json, "type", "candidate");
        // The string goes through WebSocketChannelClient.send, which holds it until registration
        // and then wraps it as the msg of a send command.
        client.webSocket.send(json.toString());
    }

    /**
     * For example, sdpMLineIndex 0, sdpMid "audio" and sdp S give
     * {"label":0,"id":"audio","candidate":S}; no type key is added here.
     */
    static JSONObject toJsonCandidate(IceCandidate candidate) {
        JSONObject json = new JSONObject();
        WebSocketRTCClient.putJsonValue(json, "label", candidate.sdpMLineIndex);
        WebSocketRTCClient.putJsonValue(json, "id", candidate.sdpMid);
        WebSocketRTCClient.putJsonValue(json, "candidate", candidate.sdp);
        return json;
    }
}
