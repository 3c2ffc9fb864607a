/*
 * Plays the far side of a call in the tests. It registers a second user and runs a
 * WebSocketRTCClient for signaling and a ChatSession for the peer connection. It implements both
 * listener interfaces, so signaling events drive the session: a match sets the role, joining the
 * room builds the peer connection, and local descriptions and candidates go back out through the
 * client. The flags are volatile because callbacks set them while await polls them from the test
 * thread. search must run before leave or end touch the client, and each search replaces both the
 * client and the session. The static helpers find the call pager, run the main looper, press
 * dialog buttons and wait with a deadline.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient;
import com.elrelin.coloradaptinglivewallpaper.webrtc.ChatSession;
import com.elrelin.coloradaptinglivewallpaper.webrtc.WebSocketRTCClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.webrtc.Camera1Enumerator;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Test support: the matched partner, a second user (Korean), who searches and talks through the
 * app's own WebSocketRTCClient and ChatSession.
 */
final class CallPartner implements SignalingClient.SignalingEvents, ChatSession.PeerEventListener {
    final SecondUser user;
    WebSocketRTCClient client;
    ChatSession session;
    /**
     * Null until onSearchMatched sets it, and cleared again by every search.
     */
    volatile String peer;
    /**
     * initiator decides between offering and answering. joined marks a session that leave must
     * close. opened and closed follow the data channel.
     */
    volatile boolean initiator, joined, opened, closed;
    /** Data channel messages received ("text", "icon:id", "state:n"). */
    final List<String> received = new CopyOnWriteArrayList<>();

    /** Signs a partner up (after the user under test is logged in), with a profile photo if given. */
    CallPartner(String gender, byte[] photo) throws Exception {
        user = SecondUser.register("partner", gender, "ko");
        if (photo != null) {
            user.uploadPhoto(photo);
        }
    }

    /** Starts a new search with filters that fit anyone, on a new client and session. */
    void search() throws Exception {
        peer = null;
        opened = closed = false;
        // The client is created inside SecondUser.as with the partner's call number.
        SecondUser.as(user.callNumber, () -> client = new WebSocketRTCClient(this));
        // Reflection with setAccessible reaches the declared no-argument constructor, so every
        // search gets a new session.
        Constructor<ChatSession> constructor = ChatSession.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        session = constructor.newInstance();
        client.setSearchParams("00", "A", "ALL");
        // Connects only after the search parameters are set.
        client.connectToRoom();
    }

    /** Leaves the search or call: the signaling room and the peer connection. */
    void leave() {
        client.disconnectFromRoom();
        // Only a session that onConnectedToRoom has set up is closed; leaving during a search only
        // disconnects from the room.
        if (joined) {
            joined = false;
            session.close();
        }
    }

    /** Signs the user under test up into MainActivity, with the camera and microphone granted. */
    static ActivityController<MainActivity> signUpMe() {
        // Granted before sign-up, so the call page can search without asking for permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        return Users.signUpToMain(Users.newEmail("a"), "pw1234");
    }

    /**
     * Ends the test's searches and calls (the app's by its pause, back to the preview once the
     * peer connection is closed), and waits until each signaling client has said bye and stopped
     * its thread: work still queued there when the test ends would be dropped, leaving a searcher
     * that a later test meets.
     */
    static void end(ActivityController<MainActivity> main, CallPartner... partners) {
        // Clients are collected before leave and pause run, because afterwards the pager's
        // reference is null.
        List<SignalingClient> clients = new ArrayList<>();
        for (CallPartner partner : partners) {
            if (partner != null && partner.client != null) {
                clients.add(partner.client);
                partner.leave();
            }
        }
        CallPagerFragment pager = pager(main.get());
        if (pager.signalingClient != null) {
            clients.add(pager.signalingClient);
        }
        // Pausing the activity is what ends the app's own search or call.
        main.pause();
        await("the call ended", () -> pager.signalingClient == null && pager.viewPager.getCurrentItem() == 0
                && clients.stream().allMatch(CallPartner::stopped));
    }

    /**
     * A client counts as stopped once the thread of its private handler's looper is no longer
     * alive. The handler field is read from WebSocketRTCClient by reflection, and a reflection
     * failure fails the test.
     */
    private static boolean stopped(SignalingClient client) {
        try {
            Field handler = WebSocketRTCClient.class.getDeclaredField("handler");
            handler.setAccessible(true);
            return !((Handler) handler.get(client)).getLooper().getThread().isAlive();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether one message received (on the data channel or by XMPP) holds all the given parts. */
    boolean got(String... parts) {
        // Looks at both the data channel messages and the user's own received list and skips null
        // entries. For example, got("icon:", "7") holds if one message contains both parts, such
        // as "icon:7".
        return Stream.concat(received.stream(), user.received.stream())
                .anyMatch(message -> message != null && Arrays.stream(parts).allMatch(message::contains));
    }

    static CallPagerFragment pager(MainActivity activity) {
        // Returns the first CallPagerFragment among the activity's fragments.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CallPagerFragment) {
                return (CallPagerFragment) f;
            }
        }
        throw new AssertionError("no call tab");
    }

    /** Runs what is due on the main looper (dialog buttons post their clicks). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the latest dialog. */
    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** The message of the latest dialog, or "". */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" rather than null when there is no dialog or no message view.
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /** Runs the main looper, moving its clock on, until the condition holds (20 s at most). */
    static void await(String what, BooleanSupplier condition) {
        // Wall-clock deadline of 20000 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each round moves the looper clock 100 ms so delayed posts run, then sleeps 20 ms so
            // other threads can progress. A condition that holds after 3 rounds therefore costs
            // 300 ms of looper time and about 60 ms of sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and goes on polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void onSearchMatched(boolean initiator, String peerId, String roomId) {
        // Stored so that onRemoteDescription and onLocalDescription know whether this side answers
        // and which send to use.
        this.initiator = initiator;
        peer = peerId;
    }

    @Override
    public void onConnectedToRoom(SignalingClient.CallEventInfo info) {
        // Set before setup, so leave will close the session.
        joined = true;
        session.init(RuntimeEnvironment.getApplication(), new ChatSession.PeerParams(true, false, 0, 0, 0, 0, "VP8",
                false, false, 0, "OPUS", false, false, false, false, false, false, false,
                new ChatSession.DataChannelParams("")), this);
        // Local frames go to an empty sink, and the front camera from Camera1Enumerator is the
        // capturer.
        session.createPeerConnection(null, frame -> { }, new CopyOnWriteArrayList<>(),
                new Camera1Enumerator(true).createCapturer("front", null), info);
        // Only the initiator makes the offer; the other side waits for it in onRemoteDescription.
        if (info.initiator) {
            session.createOffer();
        }
    }

    @Override
    public void onRemoteDescription(SessionDescription sdp) {
        session.setRemoteDescription(sdp);
        // The non-initiator answers the offer it has just applied; the initiator only applies the
        // answer.
        if (!initiator) {
            session.createAnswer();
        }
    }

    @Override
    public void onRemoteIceCandidate(IceCandidate candidate) {
        session.addRemoteIceCandidate(candidate);
    }

    @Override
    public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onChannelClose() {
        // search resets this flag, so a test can wait for the next close.
        closed = true;
    }

    @Override
    public void onError(String description) {
    }

    @Override
    public void onDirectCallRoom(String roomId, String offerId, String answerId) {
    }

    @Override
    public void onSearchSkipped() {
    }

    @Override
    public void onMatchingTimeout() {
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        // An offer goes out through sendOffer and an answer through sendLocalDescription.
        if (initiator) {
            client.sendOffer(sdp);
        } else {
            client.sendLocalDescription(sdp);
        }
    }

    @Override
    public void onLocalIceCandidate(IceCandidate candidate) {
        client.sendLocalIceCandidate(candidate);
    }

    @Override
    public void onLocalIceCandidates(IceCandidate[] candidates) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onIceDisconnected() {
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerError(String description) {
    }

    @Override
    public void onMediaReady() {
    }

    @Override
    public void onCallStarted() {
    }

    @Override
    public void onDataChannelOpened() {
        opened = true;
    }

    @Override
    public void onRemoteHangup() {
    }

    @Override
    public void onChatReceived(String text, String translated) {
        // Only the original text is kept; the translated form is dropped.
        received.add(text);
    }

    @Override
    public void onShowIcon(int index, String itemId, String url) {
        received.add("icon:" + itemId);
    }

    @Override
    public void onMediaState(int state) {
        received.add("state:" + state);
    }
}
