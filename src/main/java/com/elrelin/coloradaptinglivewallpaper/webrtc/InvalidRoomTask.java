/*
 * Hands the invalid-room case to the listener as a plain channel close, with no error message and
 * no change to client state.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

/**
 * The room to register in no longer exists (error 1004): the call is over, as when the other side
 * leaves.
 */
final class InvalidRoomTask implements Runnable {
    private final WebSocketRTCClient client;

    public InvalidRoomTask(final WebSocketRTCClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.events.onChannelClose();
    }
}
