/*
 * Moves the client to ERROR and tells the listener once, so later failures are not reported again.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

/**
 * Reports the first error only; the client stays in the ERROR state afterwards.
 */
final class ReportErrorTask implements Runnable {
    private final WebSocketRTCClient client;
    private final String errorMessage;

    public ReportErrorTask(final WebSocketRTCClient client, final String errorMessage) {
        this.client = client;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        // For example, two failures queued back to back give one onError, carrying the first
        // message; nothing in this task ever leaves ERROR.
        if (client.state != WebSocketRTCClient.ConnectionState.ERROR) {
            client.state = WebSocketRTCClient.ConnectionState.ERROR;
            client.events.onError(errorMessage);
        }
    }
}
