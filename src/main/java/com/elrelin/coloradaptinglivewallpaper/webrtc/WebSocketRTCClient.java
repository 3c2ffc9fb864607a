/*
 * Speaks JSON over a WebSocketChannelClient to match with a partner, join a room and relay SDP and
 * ICE messages for a WebRTC call. SignalingClient calls are posted as task objects onto a private
 * HandlerThread, so that work runs in order on one looper, while socket callbacks arrive through
 * the WebSocketChannelEvents methods. When the socket opens, the client sends a filtered search,
 * sends a direct call request, or joins a given room, depending on the constructor used. Incoming
 * messages set initiator, which decides whether an offer or an answer is accepted, and results go
 * to the SignalingEvents listener.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.DirectCallActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient;
import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient.CallEventInfo;
import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient.RoomParameters;
import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient.SignalingEvents;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * WebSocket client implementation.
 *
 * <p>Work is posted to the client's own handler thread.
 */

public final class WebSocketRTCClient implements SignalingClient, WebSocketChannelClient.WebSocketChannelEvents {
    private static final String TAG = "WSRTCClient";
    /**
     * Bound to the looper of the HandlerThread started in each constructor; the posted tasks and
     * the WebSocketChannelClient share it.
     */
    final Handler handler;
    /**
     * SendOfferTask sends only while the state is CONNECTED; both constructors start at NEW.
     */
    enum ConnectionState { NEW, CONNECTED, CLOSED, ERROR }
    /**
     * Tells PostResponseCallback whether to check a POST reply for a SUCCESS result (MESSAGE) or
     * to ignore its body (LEAVE).
     */
    enum MessageType { MESSAGE, LEAVE }
    SignalingEvents events;
    ConnectionState state;
    WebSocketChannelClient webSocket;
    String serverUrl, roomUrl, roomId, clientId;
    /**
     * True when this side made the offer; it is set by search and direct messages and when joining
     * a room. An incoming answer is accepted only while it is true, and an offer only while it is
     * false.
     */
    boolean initiator;
    List<PeerConnection.IceServer> iceServers;
    RoomParameters roomParameters;
    String pendingWsUrl;
    /**
     * Set by the two-argument constructor; onWebSocketOpen then skips the search and makes a
     * direct call or joins a room instead.
     */
    boolean fromDirectCallMode;
    /**
     * Within direct-call mode, true sends a direct request to DirectCallActivity.userCallNumber
     * and false joins DirectCallActivity.roomId.
     */
    private boolean directCall;

    /**
     * Initializes the WebSocketRTCClient with SignalingEvents.
     *
     * @param events Signaling events
     */

    public WebSocketRTCClient(SignalingEvents events) {
        new StringBuilder().append(hashCode()).append(" Create WebSocketRTCClient");
        DebugLog.verbose();
        this.events = events;
        state = ConnectionState.NEW;

        // getLooper returns null unless the thread has been started, so start comes first.
        final HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        webSocket = new WebSocketChannelClient(handler,this);
        // clientId is copied from AppConfig.userName once, here, and is the id compared with
        // offerid and answerid in search replies.
        clientId = AppConfig.userName;
    }

    /**
     * Initializes the WebSocketRTCClient with SignalingEvents.
     *
     * @param events Signaling events
     */

    public WebSocketRTCClient(SignalingEvents events, boolean isDirect) {
        new StringBuilder().append(hashCode()).append(" Create WebSocketRTCClient");
        DebugLog.verbose();
        this.events = events;
        this.directCall = isDirect;
        // fromDirectCallMode is set whatever isDirect is; isDirect only chooses between a direct
        // request and joining a room.
        fromDirectCallMode = true;
        state = ConnectionState.NEW;

        final HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        webSocket = new WebSocketChannelClient(handler,this);
        clientId = AppConfig.userName;
    }

    // --------------------------------------------------------------------
    // SignalingClient interface implementation.

    @Override
    public void setSearchParams(String age, String genderCode, String regionId) {
        // The filters are read in onWebSocketOpen, so values set after the socket has opened do
        // not change a search already sent.
        webSocket.age = age;
        webSocket.genderCode = genderCode;
        webSocket.regionId = regionId;
    }

    @Override
    public void connectToRoom() {
        new StringBuilder().append(hashCode()).append(" connectToRoom()");
        DebugLog.verbose();
        // The public entry points only post a task and return at once; the work itself runs on the
        // handler thread.
        handler.post(new ConnectToRoomTask(this));
    }

    @Override
    public void sendOffer(SessionDescription sdp) {
        DebugLog.verbose();
        // Sends share one handler, so offers, candidates and descriptions go out in the order
        // these methods are called.
        handler.post(new SendOfferTask(this, sdp));
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
        DebugLog.verbose();
        handler.post(new SendIceCandidateTask(this, candidate));
    }

    @Override
    public void sendLocalDescription(SessionDescription sdp) {
        DebugLog.verbose();
        handler.post(new SendLocalDescriptionTask(this, sdp));
    }

    @Override
    public void sendRemoveCandidates(IceCandidate[] removedCandidateArray) {
        DebugLog.verbose();
        handler.post(new SendRemoveCandidatesTask(this, removedCandidateArray));
    }

    @Override
    public void disconnectFromRoom() {
        new StringBuilder().append(hashCode()).append(" disconnectFromRoom()");
        DebugLog.verbose();
        handler.post(new DisconnectFromRoomTask(this));
    }

    // --------------------------------------------------------------------
    // Helper functions.
     final void reportError(final String errorMessage) {
        new StringBuilder().append(hashCode()).append(errorMessage);
        DebugLog.debug();
        // The error is posted rather than handled here, so callers on any thread, such as
        // PostResponseCallback, can report it, and ReportErrorTask runs after the tasks already
        // queued.
        handler.post(new ReportErrorTask(this,errorMessage));
    }

    // Put a |key|->|value| mapping in |json|.
    static void putJsonValue(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // A JSONException from put, for example for a non-finite number, is rethrown
            // unchecked, so callers such as SendOfferTask need no try block.
            throw new RuntimeException(e);
        }
    }

    // --------------------------------------------------------------------
    // WebSocketChannelEvents interface implementation.

    @Override
    public void onWebSocketOpen() {

        DebugLog.info();

        try{
            DebugLog.info();
            // Sleeps 300 ms on the calling thread before connecting and again after, holding up
            // other work on that thread by about 0.6 s.
            Thread.sleep(300);
        }catch (Exception e){
            e.printStackTrace();
        }

        boolean isSuccess =  webSocket.connect();
        new StringBuilder().append("is SUccess : ").append(isSuccess);
        DebugLog.info();


        try{
            DebugLog.info();
            Thread.sleep(300);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(!isSuccess){

            return;
        }


        // Normal mode sends one search command; the match comes back later as a message of type
        // search in onWebSocketMessage.
        if(!fromDirectCallMode){
            webSocket.checkIfCalledOnValidThread();
            new StringBuilder().append(webSocket.hashCode()).append(" WS search");
            DebugLog.verbose();
            // The search needs the channel to be CONNECTED; otherwise it is logged and dropped
            // without a retry.
            if (webSocket.state != WebSocketChannelClient.WebSocketConnectionState.CONNECTED) {
                new StringBuilder().append(webSocket.hashCode()).append(" WebSocket search() in state ").append(webSocket.state);
                DebugLog.error();
                return;
            }
            new StringBuilder().append(webSocket.hashCode()).append(" Searching WebSocket ClientID: ").append(webSocket.clientId);
            DebugLog.verbose();
            JSONObject json = new JSONObject();
            try {
                // The search is only sent once all filters are set.
                if (webSocket.age != null && webSocket.genderCode != null && webSocket.regionId != null) {
                    JSONObject searchParams = new JSONObject();
                    searchParams.put("age", webSocket.age);
                    searchParams.put("genderCode", webSocket.genderCode);
                    searchParams.put("regionId", webSocket.regionId);
                    json.put("cmd", "search");
                    json.put("clientid", webSocket.clientId);
                    // The filters travel as a string inside msg, not as a nested object, for
                    // example msg holding the escaped text
                    // {"age":"30","genderCode":"F","regionId":"7"}.
                    json.put("msg", searchParams.toString());
                    new StringBuilder().append(webSocket.hashCode()).append(" C->WSS: ").append(json.toString());
                    DebugLog.verbose();
                    webSocket.ws.sendTextMessage(json.toString());
                    // Records the time of this search, in epoch milliseconds, in CacheManager.
                    CacheManager.getInstance().put(CashKey.CASH_KEY_SEARCH_TIME, Long.valueOf(System.currentTimeMillis()));
                }
            } catch (JSONException e) {
                DebugLog.debug();
                webSocket.reportError("WebSocket search JSON error: " + e.getMessage());
            }
        }else{
            if(directCall){
                // The target id is read from a static field of DirectCallActivity at the moment
                // the socket opens, so it has to be set by then.
                String targetId = DirectCallActivity.userCallNumber;
                webSocket.checkIfCalledOnValidThread();
                DebugLog.verbose();
                if (webSocket.state != WebSocketChannelClient.WebSocketConnectionState.CONNECTED) {
                    new StringBuilder().append(webSocket.hashCode()).append(" WebSocket directCall() in state ").append(webSocket.state);
                    DebugLog.error();
                    return;
                }
                new StringBuilder().append(webSocket.hashCode()).append(" Searching WebSocket targetID: ").append(targetId);
                DebugLog.verbose();
                JSONObject json = new JSONObject();
                try {
                    JSONObject directParams = new JSONObject();
                    directParams.put("answerid", targetId);
                    json.put("cmd", "direct");
                    // Here clientid is taken straight from AppConfig.userName, not from the
                    // clientId field copied at construction.
                    json.put("clientid", AppConfig.userName);
                    json.put("msg", directParams.toString());
                    new StringBuilder().append(webSocket.hashCode()).append(" C->WSS: ").append(json.toString());
                    DebugLog.verbose();
                    webSocket.ws.sendTextMessage(json.toString());
                } catch (JSONException e) {
                    DebugLog.debug();
                    webSocket.reportError("WebSocket search JSON error: " + e.getMessage());
                }
            }else{
                // Joining an existing room: roomId comes from DirectCallActivity, and this side is
                // the receiver, so only an incoming offer is accepted.
                roomId = DirectCallActivity.roomId;

                roomParameters = new RoomParameters(Uri.parse(roomUrl).toString(), roomId, (byte) 0);
                // The parameters are posted before registering, so onConnectedToRoom runs before
                // the waiting offer that the server relays on registration.
                makeSignalingParameters(false);
                webSocket.register(roomId,clientId);
                // makeSignalingParameters above was already given false, so the posted
                // CallEventInfo agrees with this flag.
                initiator = false;
                new StringBuilder().append(hashCode()).append(" onOpen");
                DebugLog.debug();
            }

        }
    }

    void makeSignalingParameters(boolean getInitiator){
        new StringBuilder().append(hashCode()).append(" makeSignalingParameters");
        DebugLog.debug();
        // The current iceServers, clientId, roomId and roomUrl are captured into a CallEventInfo
        // on the caller's thread, and SignalingParametersTask delivers it later from the handler.
        handler.post(new SignalingParametersTask(this,new CallEventInfo(iceServers ,getInitiator,clientId,roomId,roomUrl)));
    }

    @Override
    public void onWebSocketMessage(String body) {
        DebugLog.verbose();

        new StringBuilder().append(hashCode()).append(" Got WebSocket message:").append(body);
        DebugLog.verbose();
        try {
            JSONObject json = new JSONObject(body);
            // msg and errorCode are required, so a message lacking either throws JSONException and
            // is reported as a parsing error; error is optional and reads as empty when absent.
            String msg = json.getString("msg");
            String errorStr = json.optString("error");
            int errorCode = json.getInt("errorCode");

            if(errorStr!= null && errorStr.length() > 0){
                // 1007: matching timed out, 1004: invalid room.
                if(errorCode == 1007){
                    new StringBuilder().append(hashCode()).append(" matchingTimeout");
                    DebugLog.debug();
                    handler.post(new MatchingTimeoutTask(this));
                    return;
                }else if(errorCode == 1004){
                    new StringBuilder().append(hashCode()).append(" invalideRoom");
                    DebugLog.debug();
                    handler.post(new InvalidRoomTask(this));
                    return;
                }
                // Any other error code is reported as a generic error through reportError.
                reportError("WebSocket error message: " + errorStr + " , error Code : "+ errorCode);
            }else{
                // With no error, an empty msg is ignored; otherwise msg is itself a JSON string
                // that is parsed again to get the type.
                if(msg.length() > 0){
                    json = new JSONObject(msg);
                    String type = json.optString("type");
                    // type is read with optString, so a missing type is empty and ends in the
                    // unexpected-message report.
                    if (type.equals("candidate")) {
                        events.onRemoteIceCandidate(toIceCandidate(json));
                    } else if (type.equals("remove-candidates")) {
                        JSONArray candidateArray = json.getJSONArray("candidates");
                        // The array has the same length as candidates, and one malformed entry
                        // aborts the whole removal through JSONException.
                        IceCandidate[] candidates = new IceCandidate[candidateArray.length()];
                        for (int i = 0; i < candidateArray.length(); ++i) {
                            candidates[i] = toIceCandidate(candidateArray.getJSONObject(i));
                        }
                        events.onRemoteIceCandidatesRemoved(candidates);
                    } else if (type.equals("answer")) {
                        if (initiator) {
                            SessionDescription sdp = new SessionDescription(
                                    SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp"));
                            events.onRemoteDescription(sdp);
                        } else {
                            reportError("Received answer for call initiator: " + body);
                        }
                    } else if (type.equals("offer")) {
                        if (initiator) {
                            reportError("Received offer for call receiver: " + body);
                        } else {
                            SessionDescription sdp = new SessionDescription(
                                    SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp"));
                            events.onRemoteDescription(sdp);
                        }
                    } else if (type.equals("bye")) {
                        // A bye from the peer is handled the same way as the socket closing.
                        events.onChannelClose();
                    }else if (type.equals("search")){

                        String offerId = json.optString("offerid");
                        String answerId = json.optString("answerid");
                        String roomId = json.optString("roomid");

                        // roomId here is a local that shadows the field, so a search match leaves
                        // the field unchanged while roomParameters, onSearchMatched and register
                        // get the matched room.
                        roomParameters = new RoomParameters(Uri.parse(roomUrl).toString(), roomId, (byte) 0);

                        // Keep the id of the other party.
                        if(offerId.equals(clientId)){
                            initiator = true;
                            offerId = answerId;
                        }else if(answerId.equals(clientId)){
                            initiator = false;
                        }


                        // searchedUserId is the peer: with clientId A, offerid A and answerid B
                        // give initiator true and peer B, while offerid B and answerid A give
                        // initiator false and peer B; if neither id matches, initiator keeps its
                        // earlier value.
                        String searchedUserId = offerId;

                        // 25535 means the user is found in the table.
                        boolean isBeCutout = (AppDatabase.getInstance().checkUserInTable("BeCutoutTable",searchedUserId) == 25535) ?true:false;
                        new StringBuilder().append("is beCutout : ").append(isBeCutout);
                        DebugLog.debug();
                        // A match is skipped in three cases checked in turn: the peer is in
                        // BeCutoutTable, is a friend whose status code is CUTOUT, or is a key in
                        // the cached reported-user map; each skip calls onSearchSkipped instead of
                        // registering.
                        if(!isBeCutout){
                            boolean isCutoutOrReported = false;
                            if(AppDatabase.getInstance().checkUserInTable("FriendTable",searchedUserId) == 25535){
                                FriendItem friend =  AppDatabase.getInstance().getFriend(searchedUserId);

                                new StringBuilder().append("is Cutout : ").append(friend.getFriendStatusCode().equals("CUTOUT"));
                                DebugLog.debug();
                                isCutoutOrReported = friend.getFriendStatusCode().equals("CUTOUT");
                            }else{
                                DebugLog.debug();
                            }

                            if(!isCutoutOrReported){
                                // When no report list is cached, the peer counts as not reported.
                                HashMap<String,String> reportedUserIdMap = (HashMap<String,String>)CacheManager.getInstance().get(CashKey.CASH_KEY_REPORT_USER_LIST);
                                if(reportedUserIdMap != null){
                                    new StringBuilder().append("is Reported : ").append(reportedUserIdMap.containsKey(searchedUserId));
                                    DebugLog.debug();
                                    isCutoutOrReported = reportedUserIdMap.containsKey(searchedUserId);
                                }
                                if(!isCutoutOrReported){


                                    DebugLog.debug();
                                    // Listeners hear of the match before the room registration is
                                    // sent.
                                    events.onSearchMatched(initiator,searchedUserId,roomId);
                                    // The server confirms the registration; WebSocketConnectedTask then
                                    // reports the room (onConnectedToRoom).
                                    webSocket.register(roomId,clientId);
                                }else{
                                    new StringBuilder().append("wsClient pass user ").append(searchedUserId);
                                    DebugLog.debug();
                                    events.onSearchSkipped();
                                }
                            }else{
                                new StringBuilder().append("wsClient pass user ").append(searchedUserId);
                                DebugLog.debug();
                                events.onSearchSkipped();
                            }
                        }else{
                            new StringBuilder().append("wsClient pass user ").append(searchedUserId);
                            DebugLog.debug();
                            events.onSearchSkipped();
                        }
                    }else if (type.equals("direct")){

                        // A direct reply stores the room in the field, marks this side as
                        // initiator, registers with the server and posts signaling parameters with
                        // initiator true.
                        String offerId = json.optString("offerid");
                        String answerId =  json.optString("answerid");
                        roomId = json.optString("roomid");

                        roomParameters = new RoomParameters(Uri.parse(roomUrl).toString(), roomId, (byte) 0);
                        // onDirectCallRoom gets both ids as sent, with no swap against clientId.
                        events.onDirectCallRoom(roomId,offerId,answerId);
                        DebugLog.debug();
                        webSocket.register(roomId,clientId);
                        initiator = true;

                        new StringBuilder().append(hashCode()).append(" direct");
                        DebugLog.debug();
                        makeSignalingParameters(initiator);
                    }
                    else {
                        reportError("Unexpected WebSocket message: " + body);
                    }
                }
            }
        } catch (JSONException e) {
            // A parsing error anywhere, including in the nested msg, candidate fields or sdp, ends
            // handling of the message and is reported.
            reportError("WebSocket message JSON parsing error: " + e.toString());
        }
    }

    @Override
    public void onWebSocketError(final String description) {
        // Socket errors go through reportError, so they too are handled on the handler thread.
        reportError("WebSocket error: " + description);
    }

    @Override
    public void onWebSocketConnected(String clientId, String roomId) {
        // The connected notification is posted, so it runs after tasks already queued, such as
        // SignalingParametersTask from makeSignalingParameters.
        handler.post(new WebSocketConnectedTask(this,clientId,roomId));
    }

    @Override
    public void onWebSocketClose() {
        // Unlike the other callbacks, a close is passed to the listener directly on the calling
        // thread, not posted.
        events.onChannelClose();
    }



    // Converts a JSON candidate to a Java object.
    private static IceCandidate toIceCandidate(JSONObject json) throws JSONException {
        new StringBuilder().append("toJavaCandidate : ").append(json.toString());
        DebugLog.verbose();
        // Expects the keys id, label and candidate, with label an integer; for example id audio
        // and label 0 give sdpMid audio and media line index 0.
        return new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"));

    }

    // Gets the query string for a specific room.
    static String buildQuery(RoomParameters roomParams) {
        // Returns an empty string when there are no URL parameters; otherwise it prefixes them
        // with a question mark, so a=1 gives ?a=1.
        if(roomParams.urlParameters == null) {
            return "";
        }

        final StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("?");
        queryBuilder.append(roomParams.urlParameters);

        return queryBuilder.toString();
    }

}
