/*
 * Declares the contract between the call screen and its signaling transport, along with two value
 * holders that travel across it. The caller sets the search filters and calls connectToRoom. After
 * that it relays local SDP and candidates through the send methods, while SignalingEvents reports
 * back the room join, remote SDP and candidates, match results and the loss of the channel.
 * RoomParameters describes where to register. CallEventInfo is handed over at the join and may
 * carry an early offer and early candidates, which the caller applies once its peer connection
 * exists.
 */
package com.elrelin.coloradaptinglivewallpaper.signaling;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * The signaling side of a call: finds a partner or joins a room, and carries SDP and ICE
 * candidates between the two ends. WebSocketRTCClient implements it.
 */
public interface SignalingClient {

    /**
     * The room a client registers in. roomUrl is the room POST URL.
     */
    class RoomParameters {
        public final String roomUrl;
        public final String roomId;
        /**
         * 0 means the call is not looped back to this device.
         */
        public final byte loopback;
        /**
         * This field is not final, unlike the others, so it can be filled in after construction.
         */
        public String urlParameters;

        public RoomParameters(String roomUrl, String roomId, byte loopback) {
            this.roomUrl = roomUrl;
            this.roomId = roomId;
            this.loopback = loopback;
        }
    }

    /**
     * What a call needs once the room is joined. offerSdp and iceCandidates hold a remote offer and
     * candidates that arrived before the peer connection existed; they are null when none did.
     */
    class CallEventInfo {
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final String clientId;
        public final String roomId;
        public final String roomUrl;
        /**
         * The constructor does not set these two fields; they are assigned afterwards, which is
         * why they are not final.
         */
        public SessionDescription offerSdp;
        public List<IceCandidate> iceCandidates;

        public CallEventInfo(List<PeerConnection.IceServer> iceServers, boolean initiator, String clientId, String roomId, String roomUrl) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.clientId = clientId;
            this.roomId = roomId;
            this.roomUrl = roomUrl;
        }
    }

    /**
     * Sets the partner filters of a search. All three must be set before connectToRoom.
     */
    void setSearchParams(String age, String genderCode, String regionId);

    /**
     * Opens the signaling channel, then searches, calls or joins the room.
     */
    void connectToRoom();

    /**
     * Sends the local offer of the side that starts the call; sendLocalDescription is its
     * counterpart on the other side.
     */
    void sendOffer(SessionDescription sdp);

    /**
     * Sends the answer of the side that did not start the call.
     */
    void sendLocalDescription(SessionDescription sdp);

    /**
     * Sends one local ICE candidate to the other side.
     */
    void sendLocalIceCandidate(IceCandidate candidate);

    /**
     * Tells the other side to drop candidates that it received earlier.
     */
    void sendRemoveCandidates(IceCandidate[] candidates);

    /**
     * Leaves the room and closes the channel.
     */
    void disconnectFromRoom();

    /**
     * Signaling events. They arrive on the client's own thread.
     */
    interface SignalingEvents {
        /**
         * The room is joined; the peer connection can be made.
         */
        void onConnectedToRoom(CallEventInfo info);

        /**
         * Delivers the other side's offer or answer.
         */
        void onRemoteDescription(SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

        /**
         * The other side left, the room is gone, or the channel was closed by the server.
         */
        void onChannelClose();

        /**
         * Reports a signaling failure with a readable description.
         */
        void onError(String description);

        /**
         * A direct call got its room; sent to the caller before it registers there.
         */
        void onDirectCallRoom(String roomId, String offerId, String answerId);

        /**
         * A search found a partner. initiator tells whether this side makes the offer.
         */
        void onSearchMatched(boolean initiator, String peerId, String roomId);

        /**
         * A search found a partner who is blocked, cut out or reported; the match is not taken.
         */
        void onSearchSkipped();

        /**
         * A search found no partner in time.
         */
        void onMatchingTimeout();
    }
}
