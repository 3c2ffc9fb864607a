/*
 * Passes the matching timeout to the listener through onMatchingTimeout and changes no client
 * state.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

/**
 * The server found no partner in time (error 1007).
 */
final class MatchingTimeoutTask implements Runnable {
    private final WebSocketRTCClient client;

    public MatchingTimeoutTask(final WebSocketRTCClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.events.onMatchingTimeout();
    }
}
