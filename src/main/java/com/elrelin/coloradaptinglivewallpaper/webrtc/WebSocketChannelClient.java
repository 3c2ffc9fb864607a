/*
 * Wraps a Java-WebSocket client for the signaling server and runs a small state machine: NEW, then
 * CONNECTED after connect(), REGISTERED after the server's registered reply, and CLOSED or ERROR
 * at the end. Calls go in the order connect, register, send, disconnect, all on the handler's
 * thread, which checkIfCalledOnValidThread enforces. The socket library calls Connection's
 * callbacks on its own thread, so those callbacks only post work to the handler, where the state
 * is read and written. Events go out through WebSocketChannelEvents, and a close or error is
 * reported at most once and only from a live state.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import android.os.Handler;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The WebSocket under WebSocketRTCClient. Its methods run on the client's handler thread, and
 * socket events are handed to that thread too.
 *
 * <p>Frames to the server: {"cmd":"register","roomid","clientid"}, {"cmd":"send","msg":payload},
 * {"cmd":"bye"}, and the search and direct commands WebSocketRTCClient writes. The server answers
 * {"msg","error","errorCode"} frames, and {"cmd":"registered","roomid","clientid"} once a register
 * is accepted. Payloads sent before that are held and sent after it.
 */
final class WebSocketChannelClient {
    /**
     * This is the upper bound on the blocking handshake in connect(): 10000 ms, so the handler
     * thread can stall for up to 10 seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    enum WebSocketConnectionState { NEW, CONNECTED, REGISTERED, CLOSED, ERROR }

    interface WebSocketChannelEvents {
        void onWebSocketOpen();

        void onWebSocketMessage(String message);

        void onWebSocketClose();

        void onWebSocketError(String description);

        void onWebSocketConnected(String clientId, String roomId);
    }

    /**
     * The WebSocket connection itself.
     */
    final class Connection extends WebSocketClient {
        Connection(URI serverUri) {
            super(serverUri);
        }

        /**
         * When the socket is not open the text is dropped without any error, so sends after a
         * close are lost quietly.
         */
        void sendTextMessage(String message) {
            if (isOpen()) {
                send(message);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(final String message) {
            // A frame that is not JSON leaves json null and skips the registered check, so it
            // reaches onWebSocketMessage unchanged.
            JSONObject json = null;
            try {
                json = new JSONObject(message);
            } catch (JSONException e) {
                // Handed on as it is; WebSocketRTCClient reports it.
            }
            if (json != null && "registered".equals(json.optString("cmd"))) {
                // The state change and the flush of held payloads happen on the handler thread.
                // Only a CONNECTED channel moves on, so a registered reply that arrives after a
                // disconnect or an error changes nothing.
                handler.post(() -> {
                    if (state == WebSocketConnectionState.CONNECTED) {
                        state = WebSocketConnectionState.REGISTERED;
                        for (String pending : pendingMessages) {
                            WebSocketChannelClient.this.send(pending);
                        }
                        pendingMessages.clear();
                    }
                });
                // Called from this thread so that its task is queued before any message the
                // server sends after the registration.
                events.onWebSocketConnected(json.optString("clientid"), json.optString("roomid"));
                return;
            }
            // Frames that arrive while the state is NEW, CLOSED or ERROR are dropped. Frames that
            // arrive during connect() queue behind it and see CONNECTED when they run.
            handler.post(() -> {
                if (state == WebSocketConnectionState.CONNECTED || state == WebSocketConnectionState.REGISTERED) {
                    events.onWebSocketMessage(message);
                }
            });
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            handler.post(() -> {
                // A close that this side started, or a failed connect, reports nothing here.
                if (state == WebSocketConnectionState.CONNECTED || state == WebSocketConnectionState.REGISTERED) {
                    // Marking CLOSED first means a later error or close callback finds no live
                    // state and reports nothing.
                    state = WebSocketConnectionState.CLOSED;
                    events.onWebSocketClose();
                }
            });
        }

        @Override
        public void onError(final Exception ex) {
            handler.post(() -> {
                if (state == WebSocketConnectionState.CONNECTED || state == WebSocketConnectionState.REGISTERED) {
                    state = WebSocketConnectionState.ERROR;
                    events.onWebSocketError("WebSocket error: " + ex);
                }
            });
        }
    }

    private final Handler handler;
    private final WebSocketChannelEvents events;
    /**
     * Holds the payloads passed to send() before the registered reply, in call order; they are
     * flushed once on registration and cleared on disconnect.
     */
    private final List<String> pendingMessages = new ArrayList<>();
    /**
     * Search filters and this client's id, sent with the search command.
     */
    String age, genderCode, regionId, clientId;
    /**
     * ConnectToRoomTask sets this, and connect() reads it.
     */
    String serverUrl;
    /**
     * Read and written only on the handler thread; Connection's callbacks reach it through posted
     * tasks.
     */
    WebSocketConnectionState state = WebSocketConnectionState.NEW;
    /**
     * Stays null until connect() runs; disconnect() checks for null so it can be called before any
     * connect.
     */
    Connection ws;

    WebSocketChannelClient(Handler handler, WebSocketChannelEvents events) {
        this.handler = handler;
        this.events = events;
    }

    /**
     * Opens the socket to serverUrl and waits for the handshake. A failure is reported.
     */
    boolean connect() {
        checkIfCalledOnValidThread();
        // A second call does not reopen the socket: it returns true only while the socket is live,
        // and false after CLOSED or ERROR.
        if (state != WebSocketConnectionState.NEW) {
            return state == WebSocketConnectionState.CONNECTED || state == WebSocketConnectionState.REGISTERED;
        }
        try {
            ws = new Connection(new URI(serverUrl));
            // Blocks this thread until the handshake ends or the timeout passes; callbacks posted
            // meanwhile wait in the queue until connect() returns.
            if (ws.connectBlocking(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                state = WebSocketConnectionState.CONNECTED;
                return true;
            }
            // The failure is posted, so onWebSocketError runs only after connect() has returned
            // false.
            reportError("WebSocket connection error: no connection to " + serverUrl);
        } catch (URISyntaxException | InterruptedException | RuntimeException e) {
            reportError("WebSocket connection error: " + e);
        }
        return false;
    }

    void register(String roomId, String clientId) {
        checkIfCalledOnValidThread();
        // The id is stored before the state check, so it is kept even when the register is
        // refused.
        this.clientId = clientId;
        if (state != WebSocketConnectionState.CONNECTED) {
            new StringBuilder().append("WebSocket register() in state ").append(state);
            DebugLog.error();
            return;
        }
        JSONObject json = new JSONObject();
        WebSocketRTCClient.putJsonValue(json, "cmd", "register");
        WebSocketRTCClient.putJsonValue(json, "roomid", roomId);
        WebSocketRTCClient.putJsonValue(json, "clientid", clientId);
        // The server's registered reply, handled in Connection.onMessage, is what moves the state
        // to REGISTERED; until then send() holds payloads.
        ws.sendTextMessage(json.toString());
    }

    /**
     * Sends a payload to the other side of the room, or holds it until this client is registered.
     */
    void send(String message) {
        checkIfCalledOnValidThread();
        // For example, in state CONNECTED a message {"type":"answer",...} is added to
        // pendingMessages. After registration the same text goes out as an escaped string inside
        // {"cmd":"send","msg":"..."}.
        switch (state) {
            case NEW:
            case CONNECTED:
                pendingMessages.add(message);
                return;
            case REGISTERED:
                JSONObject json = new JSONObject();
                WebSocketRTCClient.putJsonValue(json, "cmd", "send");
                WebSocketRTCClient.putJsonValue(json, "msg", message);
                ws.sendTextMessage(json.toString());
                return;
            // In CLOSED or ERROR the payload is dropped.
            default:
                new StringBuilder().append("WebSocket send() in state ").append(state);
                DebugLog.error();
        }
    }

    /**
     * Says bye to the server and closes the socket, waiting for the close when asked to.
     */
    void disconnect(boolean waitForComplete) {
        checkIfCalledOnValidThread();
        // Held payloads are discarded rather than sent, since the socket is about to close.
        pendingMessages.clear();
        if (state == WebSocketConnectionState.CONNECTED || state == WebSocketConnectionState.REGISTERED) {
            ws.sendTextMessage("{\"cmd\":\"bye\"}");
        }
        state = WebSocketConnectionState.CLOSED;
        if (ws != null) {
            try {
                if (waitForComplete) {
                    // closeBlocking waits on this thread for the close handshake; the onClose task
                    // it causes runs afterwards and finds CLOSED.
                    ws.closeBlocking();
                } else {
                    ws.close();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared, so callers can
                // still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The report is posted even when this is called on the handler thread, so the listener hears
     * of the error after the current task ends; only the first error is reported.
     */
    void reportError(final String errorMessage) {
        handler.post(() -> {
            if (state != WebSocketConnectionState.ERROR) {
                state = WebSocketConnectionState.ERROR;
                events.onWebSocketError(errorMessage);
            }
        });
    }

    /**
     * Throws IllegalStateException on any other thread, which is why Connection's callbacks post
     * their work instead of calling these methods.
     */
    void checkIfCalledOnValidThread() {
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("WebSocket method is not called on valid thread");
        }
    }
}
