/*
 * Runs WebSocketRTCClient against the signaling server after a real sign-up has cached the server
 * info. Each Side owns one client and one ChatSession and answers their callbacks as the call
 * screens do. On connecting it builds the peer connection and the initiator makes an offer. The
 * other side answers once the remote description arrives, and every local description and
 * candidate goes back out through the client. Callbacks set volatile fields, and the tests poll
 * them with await or a longer deadline loop.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.DirectCallActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.ServerInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The video-call layer as CallPagerFragment and CallFragment join it: a WebSocketRTCClient per
 * side searches, and on the room a ChatSession makes the peer connection whose descriptions and
 * candidates the clients carry across the local signaling server.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketRTCClientTest {

    @Before
    public void signIn() {
        // The login sync puts the server info (SERVER key) where ConnectToRoomTask reads it.
        Users.signUpToMain(Users.newEmail("rtc"), "pw1234");
        ServerInfo info = (ServerInfo) CacheManager.getInstance().get(CashKey.CASH_KEY_SERVER_INFO);
        assertTrue(info.getWsUrl().startsWith("ws://"));
    }

    @Test
    public void twoSearchersAreMatchedExchangeOfferAnswerAndCandidatesAndConnect() {
        // One side takes the signed-up user's name, the other a guest name made unique by
        // nanoTime.
        Side a = new Side(AppConfig.userName);
        Side b = new Side("guest" + System.nanoTime());
        // Both sides search with the same broad parameters, so the server can pair them with each
        // other.
        a.client.setSearchParams("00", "A", "ALL");
        b.client.setSearchParams("00", "A", "ALL");
        a.client.connectToRoom();
        b.client.connectToRoom();

        await("both connected", () -> a.connected && b.connected);
        assertEquals(b.id, a.peer);
        assertEquals(a.id, b.peer);
        // Exactly one side creates the offer, so the offerer receives an ANSWER and the answerer
        // an OFFER.
        assertTrue("exactly one initiator", a.info.initiator != b.info.initiator);
        Side offerer = a.info.initiator ? a : b;
        Side answerer = a.info.initiator ? b : a;
        assertEquals(SessionDescription.Type.OFFER, answerer.remoteSdp.type);
        assertEquals(SessionDescription.Type.ANSWER, offerer.remoteSdp.type);
        await("candidates", () -> a.remoteCandidates > 0 && b.remoteCandidates > 0);
        assertNull(a.error, a.error);
        assertNull(b.error, b.error);

        // Disconnecting one side must reach the other as a channel close before that side
        // disconnects too.
        a.client.disconnectFromRoom();
        await("bye reaches the other side", () -> b.channelClosed);
        b.client.disconnectFromRoom();
    }

    @Test
    public void directCallerAndReceiverGetTheRoomInTheirCallParameters() {
        // The caller dials this static number, and the receiver later uses the same value as its
        // own id.
        DirectCallActivity.userCallNumber = "guest" + System.nanoTime();
        Side caller = new Side(AppConfig.userName, true);
        caller.client.connectToRoom();
        await("the caller's parameters", () -> caller.info != null);
        assertEquals(caller.room, caller.info.roomId);

        // The receiver joins through the static DirectCallActivity.roomId, so it is set from the
        // caller's room before the receiver is built and connects.
        DirectCallActivity.roomId = caller.room;
        Side receiver = new Side(DirectCallActivity.userCallNumber, false);
        receiver.client.connectToRoom();
        await("the receiver's parameters", () -> receiver.info != null);
        assertEquals(caller.room, receiver.info.roomId);
        caller.client.disconnectFromRoom();
        receiver.client.disconnectFromRoom();
    }

    @Test
    public void searchersWhoseFiltersFitNobodyGetTheMatchingTimeout() {
        // The signed-up user is a man born in 1995; the guest has no profile, so it fits any filter,
        // but its own filter (40s women) leaves that man out: the server matches on profiles.
        Side man = new Side(AppConfig.userName);
        Side picky = new Side("guest" + System.nanoTime());
        man.client.setSearchParams("00", "A", "ALL");
        picky.client.setSearchParams("40", "F", "ALL");
        man.client.connectToRoom();
        picky.client.connectToRoom();
        // Allows 45 seconds, longer than await's 15, and both sides must report the matching
        // timeout before then.
        long end = System.currentTimeMillis() + 45000;
        while (!man.timedOut || !picky.timedOut) {
            if (System.currentTimeMillis() > end) {
                fail("no matching timeout");
            }
            sleep();
        }
        // Neither side may have been told of a match.
        assertNull(man.peer);
        assertNull(picky.peer);
        assertFalse(picky.connected);
        man.client.disconnectFromRoom();
        picky.client.disconnectFromRoom();
    }

    /**
     * Polls every 20 ms and fails the test after 15 seconds.
     */
    private static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** One end of a call: its signaling client and its own session, wired as CallPagerFragment does. */
    static final class Side implements SignalingClient.SignalingEvents, ChatSession.PeerEventListener {
        final String id;
        final WebSocketRTCClient client;
        final ChatSession session = new ChatSession();
        /**
         * Volatile because callbacks set these while the test thread polls them.
         */
        volatile String peer, error, room;
        volatile SignalingClient.CallEventInfo info;
        volatile SessionDescription remoteSdp;
        volatile int remoteCandidates;
        volatile boolean connected, timedOut, channelClosed;

        Side(String id) {
            this(id, null);
        }

        /** direct: null searches, true calls DirectCallActivity.userCallNumber, false joins DirectCallActivity.roomId. */
        Side(String id, Boolean direct) {
            this.id = id;
            String me = AppConfig.userName;
            // The client takes its id from AppConfig.userName when it is built.
            AppConfig.userName = id;
            client = direct == null ? new WebSocketRTCClient(this) : new WebSocketRTCClient(this, direct);
            // Each client reads AppConfig.userName as its id while it is built, and restoring the
            // old value afterwards leaves the global user unchanged.
            AppConfig.userName = me;
        }

        @Override
        public void onSearchMatched(boolean initiator, String peerId, String roomId) {
            peer = peerId;
        }

        @Override
        public void onConnectedToRoom(SignalingClient.CallEventInfo info) {
            // info is kept before the session starts, so onLocalDescription and
            // onRemoteDescription can read initiator.
            this.info = info;
            // The session starts with fixed parameters that include the VP8 and OPUS codec names,
            // and this Side is its listener.
            session.init(RuntimeEnvironment.getApplication(), new ChatSession.PeerParams(true, false, 0, 0, 0, 0, "VP8",
                    false, false, 0, "OPUS", false, false, false, false, false, false, false,
                    new ChatSession.DataChannelParams("")), this);
            // Only the room info is passed on; every other argument is null or an empty list.
            session.createPeerConnection(null, null, new ArrayList<>(), null, info);
            if (info.initiator) {
                session.createOffer();
            }
        }

        @Override
        public void onLocalDescription(SessionDescription sdp) {
            // The initiator sends its description as an offer, and the other side sends its answer
            // as a local description.
            if (info.initiator) {
                client.sendOffer(sdp);
            } else {
                client.sendLocalDescription(sdp);
            }
        }

        @Override
        public void onRemoteDescription(SessionDescription sdp) {
            remoteSdp = sdp;
            session.setRemoteDescription(sdp);
            // Only the non-initiator answers, after applying the remote offer; for the initiator
            // the remote description is the answer, which ends the exchange.
            if (!info.initiator) {
                session.createAnswer();
            }
        }

        @Override
        public void onLocalIceCandidate(IceCandidate candidate) {
            client.sendLocalIceCandidate(candidate);
        }

        @Override
        public void onRemoteIceCandidate(IceCandidate candidate) {
            // Counts the arrivals so the test can see that both sides received at least one
            // candidate.
            remoteCandidates++;
            session.addRemoteIceCandidate(candidate);
        }

        @Override
        public void onConnected() {
            connected = true;
        }

        @Override
        public void onMatchingTimeout() {
            timedOut = true;
        }

        @Override
        public void onChannelClose() {
            channelClosed = true;
        }

        @Override
        public void onError(String description) {
            error = description;
        }

        @Override
        public void onPeerError(String description) {
            error = description;
        }

        /**
         * The tests check nothing on these callbacks, so they do nothing.
         */
        @Override
        public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onDirectCallRoom(String roomId, String offerId, String answerId) {
            room = roomId;
        }

        @Override
        public void onSearchSkipped() {
        }

        @Override
        public void onLocalIceCandidates(IceCandidate[] candidates) {
        }

        @Override
        public void onIceDisconnected() {
        }

        @Override
        public void onPeerConnectionClosed() {
        }

        @Override
        public void onMediaReady() {
        }

        @Override
        public void onCallStarted() {
        }

        @Override
        public void onDataChannelOpened() {
        }

        @Override
        public void onRemoteHangup() {
        }

        @Override
        public void onChatReceived(String text, String translated) {
        }

        @Override
        public void onShowIcon(int index, String itemId, String url) {
        }

        @Override
        public void onMediaState(int state) {
        }
    }
}
