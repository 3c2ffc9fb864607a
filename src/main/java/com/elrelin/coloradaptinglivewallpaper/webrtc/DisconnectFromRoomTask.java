/*
 * Runs the client's shutdown steps in a fixed order: an optional leave request, the state change,
 * the socket close, then stopping the handler's looper.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import com.elrelin.coloradaptinglivewallpaper.database.HttpClient;

/**
 * Leaves the room: a connected client posts LEAVE to the room URL, then the client says bye,
 * closes the WebSocket and ends its handler thread.
 */
final class DisconnectFromRoomTask implements Runnable {
    private final WebSocketRTCClient client;

    public DisconnectFromRoomTask(final WebSocketRTCClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        if (client.state == WebSocketRTCClient.ConnectionState.CONNECTED && client.roomParameters != null) {
            // For example, roomId 7 and clientId 42 give roomUrl + "/leave/7/42", and the reply
            // goes to a PostResponseCallback tagged LEAVE.
            String leaveUrl = client.roomParameters.roomUrl + "/leave/" + client.roomParameters.roomId + "/" + client.clientId;
            new HttpClient("POST", leaveUrl, null, new PostResponseCallback(client, WebSocketRTCClient.MessageType.LEAVE)).send();
        }
        client.state = WebSocketRTCClient.ConnectionState.CLOSED;
        client.webSocket.disconnect(true);
        // Quitting the looper drops the tasks still queued, so callbacks the socket posted while
        // closing never run, and nothing posted afterwards runs either.
        client.handler.getLooper().quit();
    }
}
