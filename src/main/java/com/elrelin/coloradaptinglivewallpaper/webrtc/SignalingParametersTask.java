/*
 * Sets the client's state to CONNECTED and then gives the listener the room's call parameters.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient.CallEventInfo;

/**
 * Marks the client connected to its room, which lets it send SDP and candidates, and hands the
 * call parameters to the listener.
 */
final class SignalingParametersTask implements Runnable {
    private final WebSocketRTCClient client;
    private final CallEventInfo info;

    public SignalingParametersTask(final WebSocketRTCClient client, final CallEventInfo info) {
        this.client = client;
        this.info = info;
    }

    @Override
    public void run() {
        // The state is set first so that SDP or candidates sent from inside onConnectedToRoom pass
        // the CONNECTED checks in the send tasks.
        client.state = WebSocketRTCClient.ConnectionState.CONNECTED;
        client.events.onConnectedToRoom(info);
    }
}
