/*
 * Robolectric tests that drive DirectCallActivity through outgoing and incoming direct calls, with
 * a second registered user standing in as the friend. Each test signs a user up to MainActivity
 * and stores the friend in the local friend list. On the caller side the call starts from the
 * profile dialog. On the receiver side the friend sends an XMPP direct request, and MainActivity
 * starts the ringing screen. Device plays the friend's phone on the signaling side: it answers
 * offers and candidates and records every callback as a string that tests wait for. Static
 * AppConfig.userName is swapped while a friend-side client is built and must be restored before
 * the activity side acts.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.Others.FilterAssets;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.adapter.MatchingChatListAdapter;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.dialog.ReportDialog;
import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient;
import com.elrelin.coloradaptinglivewallpaper.webrtc.ChatSession;
import com.elrelin.coloradaptinglivewallpaper.webrtc.WebSocketRTCClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DirectCallActivityTest {

    /**
     * Message type under which all call requests, rejects and cancels travel between the two users
     * over XMPP.
     */
    private static final AppConfig.MessageType DIRECT = AppConfig.MessageType.MESSAGE_TYPE_DIRECT;
    /**
     * Ordinals, because sendDirectMessage and SecondUser.await take the direct message kind as an
     * int.
     */
    private static final int REQUEST = AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal();
    private static final int REJECT = AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_REJECT.ordinal();
    private static final int CANCEL = AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal();

    /**
     * Caller path: the request reaches the friend, the friend's Device joins and answers, chat
     * flows both ways, and hanging up writes a caller-side history row.
     */
    @Test
    public void callerCallsFriendChatsTranslatedAndHangsUp() throws Exception {
        Users.signUpToMain(Users.newEmail("caller"), "secret1");
        SecondUser friend = friend(AppConfig.FriendAction.ACCEPT);
        DirectCallActivity call = callFromProfile(friend);
        String room = awaitRequest(call, friend);
        // The room announced in the XMPP request's msg field must be the one the activity stored
        // in its static roomId.
        assertEquals(DirectCallActivity.roomId, room);
        Device peer = answer(call, friend);

        // Languages differ, so the typed text goes through the translation server with its translation.
        ((EditText) call.findViewById(R.id.call_chat_edit_text)).setText("hello");
        call.findViewById(R.id.btn_send_message).performClick();
        // Device.invoke records the method name plus Arrays.toString of the arguments, so this
        // matches onChatReceived called with "hello" and "hello".
        peer.await("onChatReceived[hello, hello]");
        // The second argument is expected in the upper received-chat view and the first in the
        // lower one, as the next two checks show.
        peer.session.sendMessage("annyeong", "hi");
        Servers.await("the friend's chat", () -> "hi".equals(text(call, R.id.call_recv_chat_up)));
        assertEquals("annyeong", text(call, R.id.call_recv_chat_down));

        call.findViewById(R.id.btn_disconnect).performClick();
        Servers.await("the screen to close", call::isFinishing);
        peer.await("onChannelClose");
        // A caller's row carries isReciever 0.
        assertHistory(room, friend, 0);
    }

    /**
     * Receiver path: the friend's Device first opens a direct room, the request for that room
     * rings this user, and the friend's disconnect ends the call.
     */
    @Test
    public void receiverRingsAcceptsAndEndsWhenCallerHangsUp() throws Exception {
        ActivityController<MainActivity> main = Users.signUpToMain(Users.newEmail("callee"), "secret1");
        SecondUser friend = friend(AppConfig.FriendAction.ACCEPT);
        // direct is true here, so this client is the one that creates the room; onDirectCallRoom
        // then stores its id in peer.room.
        Device peer = new Device(friend.callNumber, true);
        String me = AppConfig.userName;
        // The friend's client sends the direct command under its own id, to this user.
        DirectCallActivity.userCallNumber = me;
        AppConfig.userName = friend.callNumber;
        peer.client.connectToRoom();
        // Polls every 20 ms for up to 15 s, stopping as soon as onDirectCallRoom has set
        // peer.room.
        long end = System.currentTimeMillis() + 15000;
        while (peer.room == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Restored before ringing, because ringing sends the request to AppConfig.userName as the
        // recipient.
        AppConfig.userName = me;
        DirectCallActivity call = ring(main.get(), friend, peer.room);
        assertEquals(View.VISIBLE, call.findViewById(R.id.directcall_reciever_container).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.camera_preview).getVisibility());

        call.findViewById(R.id.btn_directcall_connect).performClick();
        // awaitTicking rather than Servers.await, so that delayed main-looper messages in the
        // connect sequence come due while waiting.
        awaitTicking("the call to connect", () -> call.findViewById(R.id.btn_disconnect).getVisibility() == View.VISIBLE);
        peer.client.disconnectFromRoom();
        Servers.await("the screen to close", call::isFinishing);
        // The receiving side's history row carries isReciever 1 for the room the friend opened.
        assertHistory(peer.room, friend, 1);
    }

    @Test
    public void receiverRejectsWithTheRejectText() throws Exception {
        ActivityController<MainActivity> main = Users.signUpToMain(Users.newEmail("callee"), "secret1");
        SecondUser friend = friend(AppConfig.FriendAction.ACCEPT);
        // The room id is arbitrary here: no Device joins it, and it only has to come back in the
        // reject.
        DirectCallActivity call = ring(main.get(), friend, "123456789");
        call.findViewById(R.id.btn_directcall_reject).performClick();
        JSONObject reject = friend.await(DIRECT, REJECT);
        assertEquals("123456789", reject.getString("msg"));
        // pmsg is the reject text resolved in the friend's language, which is Korean for every
        // friend() user.
        assertEquals(inFriendsLanguage(call, R.string.LN_FRIEND_DIRECTCALL_REJECT), reject.getString("pmsg"));
        Servers.await("the screen to close", call::isFinishing);
    }

    @Test
    public void ringingPhoneRejectsTheDirectCall() throws Exception {
        ActivityController<MainActivity> main = Users.signUpToMain(Users.newEmail("callee"), "secret1");
        SecondUser friend = friend(AppConfig.FriendAction.ACCEPT);
        ActivityController<DirectCallActivity> screen = ringing(main.get(), friend, "223456789");
        DirectCallActivity call = screen.get();
        // Setting the shadow's call state notifies registered phone-state listeners, which is what
        // triggers the reject.
        shadowOf((TelephonyManager) call.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertEquals("223456789", friend.await(DIRECT, REJECT).getString("msg"));
        Servers.await("the screen to close", call::isFinishing);

        // Once the screen is gone, a ringing phone no longer reaches it.
        screen.destroy();
        shadowOf((TelephonyManager) call.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5550101");
        // The result code is read after the second ringing state, which the destroyed screen must
        // not have acted on.
        assertEquals(2002, shadowOf(call).getResultCode());
    }

    @Test
    public void callerCancelsBeforeAnswer() throws Exception {
        Users.signUpToMain(Users.newEmail("caller"), "secret1");
        SecondUser friend = friend(AppConfig.FriendAction.ACCEPT);
        DirectCallActivity call = callFromProfile(friend);
        String room = awaitRequest(call, friend);
        call.findViewById(R.id.btn_directcall_cancel).performClick();
        JSONObject cancel = friend.await(DIRECT, CANCEL);
        // A cancel echoes the room id from the request in msg and carries the cancel text in the
        // friend's language in pmsg.
        assertEquals(room, cancel.getString("msg"));
        assertEquals(inFriendsLanguage(call, R.string.LN_FRIEND_DIRECTCALL_CANCEL), cancel.getString("pmsg"));
        Servers.await("the screen to close", call::isFinishing);
    }

    @Test
    public void unansweredCallTimesOutWithCancel() throws Exception {
        Users.signUpToMain(Users.newEmail("caller"), "secret1");
        SecondUser friend = friend(AppConfig.FriendAction.ACCEPT);
        DirectCallActivity call = callFromProfile(friend);
        String room = awaitRequest(call, friend);
        // The task the 30 s timer runs.
        new ConnectTimeoutTask(call).run();
        assertEquals(room, friend.await(DIRECT, CANCEL).getString("msg"));
        Servers.await("the screen to close", call::isFinishing);
    }

    /**
     * While one call is ringing, a second request with a new room makes the screen offer a switch;
     * accepting closes it, and MainActivity must then open a ringing screen for the new room.
     */
    @Test
    public void busyReceiverSwitchesToTheNewCall() throws Exception {
        ActivityController<MainActivity> main = Users.signUpToMain(Users.newEmail("callee"), "secret1");
        SecondUser friend = friend(AppConfig.FriendAction.ACCEPT);
        DirectCallActivity call = ring(main.get(), friend, "323456789");
        Intent first = call.getIntent();
        // Sent straight through the friend's XMPP client, so the activity already open receives
        // it, not a fresh screen.
        friend.xmpp.sendDirectMessage(AppConfig.userName, REQUEST, "423456789", "call");
        Servers.await("the switch dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Servers.await("the screen to close", call::isFinishing);
        // Robolectric does not return activity results on its own, so the result the closed screen
        // set is handed to MainActivity with the original intent.
        shadowOf(main.get()).receiveResult(first, shadowOf(call).getResultCode(), null);
        Intent next = awaitStarted(main.get());
        assertEquals("Reciever", next.getStringExtra("type"));
        assertEquals("423456789", next.getStringExtra("roomId"));
    }

    @Test
    public void inCallPhrasesFiltersEmoticonsLikeAndMute() throws Exception {
        Users.signUpToMain(Users.newEmail("caller"), "secret1");
        SecondUser friend = friend(AppConfig.FriendAction.ACCEPT);
        DirectCallActivity call = callFromProfile(friend);
        awaitRequest(call, friend);
        Device peer = answer(call, friend);

        // A preset phrase goes with the same phrase in the friend's language.
        call.findViewById(R.id.btn_chat).performClick();
        ListView phrases = call.findViewById(R.id.chatting_list);
        // Clicks the preset at position 1; the peer must receive the adapter's text for it
        // together with the same phrase resolved in the friend's language.
        phrases.performItemClick(null, 1, 1);
        String phrase = inFriendsLanguage(call, MatchingChatListAdapter.getMessageResId(1));
        peer.await("onChatReceived[" + phrases.getAdapter().getItem(1) + ", " + phrase + "]");

        // FilterAssets fixed its folders when an earlier test of this JVM loaded it; its list goes there again.
        new File(FilterAssets.filterDir).getParentFile().mkdirs();
        FilterAssets.getInstance().init(call);
        // A filter picked in the wizard is kept for the next calls.
        call.findViewById(R.id.btn_wizard).performClick();
        call.findViewById(R.id.filter_tab).performClick();
        RecyclerView list = call.findViewById(R.id.test_wizard_view);
        Servers.await("the filter list", () -> list.findViewHolderForAdapterPosition(1) != null);
        // The filter at position 1 is expected to be saved under lastFilterType; "NONE" is only
        // the fallback if nothing was stored.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.wizard_item_view).performClick();
        assertEquals("LOOKUP_AMATORKA", AppUtils.getSharedPrefStringOr("lastFilterType", "NONE"));

        // An emoticon picked in the wizard is shown here and sent to the friend by name.
        call.findViewById(R.id.emotion_tab).performClick();
        Servers.await("the emoticon list", () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wizard_item_view).performClick();
        Servers.await("the emoticon on screen", () -> call.contentView.getVisibility() == View.VISIBLE);
        // Matched by prefix because Device appends arguments only when the first one is a String,
        // so the exact event text is not fixed.
        Servers.await("the friend's emoticon", () -> peer.events.stream().anyMatch(e -> e.startsWith("onShowIcon")));

        // An emoticon this side lacks is fetched from the item server and shown.
        File missing = new File(FilterAssets.emoticonDir + "/CONTENT/ec2.webp");
        // Removing the local copy makes the peer's selection of ec2 force a download, which the
        // wait below detects by the file reappearing.
        missing.delete();
        peer.session.setSelectedItem(2, "ec2");
        Servers.await("the downloaded emoticon", missing::exists);

        // The friend's like plays the like animation, which sits at the bottom.
        peer.session.setSelectedItem(0, "like");
        // The like animation is told apart from an emoticon by its container's bottom margin being
        // raised above zero.
        Servers.await("the like animation", () -> ((RelativeLayout.LayoutParams) ((View) call.contentView.getParent())
                .getLayoutParams()).bottomMargin > 0);

        call.findViewById(R.id.speaker_mute_switch).performClick();
        // The switch is expected to mute the voice-call stream in AudioManager, not only to change
        // its own state.
        assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_VOICE_CALL));
        call.findViewById(R.id.btn_disconnect).performClick();
        Servers.await("the screen to close", call::isFinishing);
    }

    @Test
    public void reportSendsTheFriendsNumberWithACapturedFrame() throws Exception {
        Users.signUpToMain(Users.newEmail("caller"), "secret1");
        SecondUser friend = friend(AppConfig.FriendAction.ACCEPT);
        DirectCallActivity call = callFromProfile(friend);
        awaitRequest(call, friend);
        answer(call, friend);

        // A frame of the friend's video on the remote view.
        call.renderCallbacks.get(0).renderFrame(new SurfaceViewRenderer.FrameInfo(4, 4, ByteBuffer.allocate(64)));
        View report = call.findViewById(R.id.report_btn);
        report.performClick();
        ((ReportDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_report_cancel).performClick();
        // Runs the pending main-looper work from the dismissal before the second click, so the
        // second report starts from a closed dialog.
        shadowOf(Looper.getMainLooper()).idle();
        report.performClick();
        ReportDialog dialog = (ReportDialog) ShadowDialog.getLatestDialog();
        assertTrue("a second report opens after the first is closed", dialog.isShowing());
        dialog.findViewById(R.id.report_reason_video).performClick();
        // The reported friend's number appearing as a key in the cached report map is the sign
        // that the server answered.
        Servers.await("the report answer", () -> ((HashMap<?, ?>) CacheManager.getInstance()
                .get(CashKey.CASH_KEY_REPORT_USER_LIST)).containsKey(friend.callNumber));
        Servers.await("the screen to close", call::isFinishing);
    }

    @Test
    public void friendRequestDuringCallIsAccepted() throws Exception {
        Users.signUpToMain(Users.newEmail("caller"), "secret1");
        SecondUser friend = friend(AppConfig.FriendAction.ACCEPT);
        // This second user holds the RECV relation, meaning a request from it is waiting to be
        // answered.
        SecondUser asker = friend(AppConfig.FriendAction.RECV);
        ActivityController<DirectCallActivity> controller = Robolectric.buildActivity(DirectCallActivity.class,
                callIntent(friend)).setup();
        awaitRequest(controller.get(), friend);
        // A new intent carrying a caller number and a message, delivered to the open call screen,
        // shows the friend-request dialog whose positive button is clicked next.
        controller.newIntent(new Intent().putExtra("userCallNumber", asker.callNumber).putExtra("msg", "let's be friends"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject answer = asker.await(AppConfig.MessageType.MESSAGE_TYPE_ADD_FRIEND, AppConfig.FriendAction.ACCEPT.ordinal());
        // Accepting updates the local relation to ACCEPT and the friend status code to NORMAL,
        // besides notifying the asker.
        assertEquals(AppConfig.FriendAction.ACCEPT.ordinal(), AppDatabase.getInstance().getRelationStatus(asker.callNumber));
        assertEquals("NORMAL", AppDatabase.getInstance().getFriend(asker.callNumber).getFriendStatusCode());
        // The accept message is the LN_FRIEND_RECV_ACCEPT template in the friend's language,
        // filled with this user's name.
        assertEquals(String.format(inFriendsLanguage(controller.get(), R.string.LN_FRIEND_RECV_ACCEPT),
                AppConfig.currentUser.getUserName()), answer.getString("msg"));
        // Cancelling the still unanswered outgoing call closes the screen.
        controller.get().findViewById(R.id.btn_directcall_cancel).performClick();
        Servers.await("the screen to close", controller.get()::isFinishing);
    }

    /** Opens the friend's profile and presses its call button, as the user does. */
    private static DirectCallActivity callFromProfile(SecondUser friend) {
        return Robolectric.buildActivity(DirectCallActivity.class, callIntent(friend)).setup().get();
    }

    private static Intent callIntent(SecondUser friend) {
        // Granted before the profile dialog and call screen are built, so the call screen finds
        // camera and microphone already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), UserProfileDialogActivity.class)
                .putExtra("userCallNumber", friend.callNumber);
        UserProfileDialogActivity dialog = Robolectric.buildActivity(UserProfileDialogActivity.class, profile).setup().get();
        dialog.findViewById(R.id.call_btn).performClick();
        // Robolectric only records the started intent; callers build the activity from it
        // themselves.
        Intent next = shadowOf(dialog).getNextStartedActivity();
        assertEquals(DirectCallActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits for the friend's XMPP call request and the caller's session in the signaling room; returns the room. */
    private static String awaitRequest(DirectCallActivity call, SecondUser friend) throws Exception {
        // Blocks until the friend's XMPP client sees the request; its msg field holds the room id.
        String room = friend.await(DIRECT, REQUEST).getString("msg");
        // callEventInfo is set once the caller has joined the signaling room, which must happen
        // before a Device can join and answer it.
        Servers.await("the caller's session", () -> call.callEventInfo != null);
        return room;
    }

    /** The friend's device joins the caller's room and answers; returns once the call is connected. */
    private static Device answer(DirectCallActivity call, SecondUser friend) throws Exception {
        // direct is false, so this client joins the existing room instead of creating one; being
        // the second to join, it is expected to take the answering role.
        Device peer = new Device(friend.callNumber, false);
        peer.client.connectToRoom();
        Servers.await("the call to connect", () -> call.findViewById(R.id.btn_disconnect).getVisibility() == View.VISIBLE);
        return peer;
    }

    /** The friend's XMPP call request reaches MainActivity, which opens the ringing screen. */
    private static DirectCallActivity ring(MainActivity main, SecondUser friend, String room) throws Exception {
        return ringing(main, friend, room).get();
    }

    private static ActivityController<DirectCallActivity> ringing(MainActivity main, SecondUser friend, String room) throws Exception {
        // Phone-state permission is added for the receiving side, whose screen reacts to the
        // phone's call state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                "android.permission.READ_PHONE_STATE");
        // Sends the request from the friend to the current AppConfig.userName, so that value must
        // be this user at the time of the call.
        friend.xmpp.sendDirectMessage(AppConfig.userName, REQUEST, room, "call");
        Intent intent = awaitStarted(main);
        assertEquals(room, intent.getStringExtra("roomId"));
        // setup() runs the create, start and resume steps, so the ringing UI is shown on return.
        return Robolectric.buildActivity(DirectCallActivity.class, intent).setup();
    }

    private static Intent awaitStarted(MainActivity main) {
        // A one-element array lets the lambda hand the intent out, since lambdas cannot assign
        // local variables.
        Intent[] started = new Intent[1];
        awaitTicking("DirectCallActivity to start", () -> {
            Intent intent = shadowOf(main).getNextStartedActivity();
            // getNextStartedActivity consumes each intent, so other started activities, including
            // intents without a component, are skipped until a DirectCallActivity intent or none
            // is left.
            while (intent != null && (intent.getComponent() == null
                    || !DirectCallActivity.class.getName().equals(intent.getComponent().getClassName()))) {
                intent = shadowOf(main).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        });
        return started[0];
    }

    /** Waits as Servers.await does, letting the main looper's clock run so that delayed messages come due. */
    private static void awaitTicking(String what, BooleanSupplier condition) {
        Servers.await(what, () -> {
            // Each poll advances the main looper by 100 ms before checking, so timers posted with
            // a delay run during the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static String inFriendsLanguage(DirectCallActivity call, int resId) {
        // userInfo holds the friend's profile, so this resolves the resource under the friend's
        // language code instead of the device locale.
        return AppUtils.localizedResources(call, new Locale(call.userInfo.getLanguageCode())).getString(resId);
    }

    private static void assertHistory(String room, SecondUser friend, int received) {
        // Only the first row for the room is checked; the room id is expected to be unique across
        // tests.
        Cursor row = AppDatabase.getInstance().getReadableDatabase().rawQuery(
                "SELECT userCallNumber, isReciever FROM DirectCallHistory WHERE roomId = ?", new String[]{room});
        assertTrue("call history row", row.moveToNext());
        assertEquals(friend.callNumber, row.getString(0));
        assertEquals(received, row.getInt(1));
    }

    private static String text(DirectCallActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    /** A second user (Korean), stored in this user's friend list with the given relation, then logged in to XMPP. */
    private static SecondUser friend(AppConfig.FriendAction relation) throws Exception {
        // Every friend is registered with language "ko", which is why phrases and notices are
        // checked in a language other than this user's.
        SecondUser friend = SecondUser.register("friend", "F", "ko");
        UserInfo user = AppUtils.fromJson(friend.json, UserInfo.class);
        AppDatabase.getInstance().insertUser(user);
        // The relation is stored by ordinal, the same form getRelationStatus returns later.
        AppDatabase.getInstance().insertFriend(new FriendItem(friend.callNumber, user, "NONE", "true",
                relation.ordinal(), user.getModDateGMT()));
        // Returns the user logged in to XMPP, so it can send direct messages and await those sent
        // to it.
        return friend.login();
    }

    /**
     * The friend's device: the app's own signaling client and a peer session of its own, joined as
     * DirectCallActivity joins them (offer/answer, candidates).
     */
    static final class Device implements InvocationHandler {
        /**
         * Appended from the signaling and peer callbacks and read by the test's polling, so it
         * uses a list that can be read safely while it is being appended to.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final ChatSession session;
        final WebSocketRTCClient client;
        /**
         * Set in invoke when onDirectCallRoom arrives and read by the test thread's polling loop,
         * hence volatile.
         */
        volatile String room;
        /**
         * Taken from the CallEventInfo of onConnectedToRoom; it decides whether this side sends
         * the offer or waits to answer.
         */
        private boolean initiator;

        Device(String number, boolean direct) throws Exception {
            // A ChatSession of the Device's own, built through its declared no-argument
            // constructor made accessible.
            Constructor<ChatSession> constructor = ChatSession.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            session = constructor.newInstance();
            // One proxy implements both the signaling and the peer listener interfaces, so every
            // callback from either lands in invoke.
            Object listener = Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[]{
                    SignalingClient.SignalingEvents.class, ChatSession.PeerEventListener.class}, this);
            // The client is built while AppConfig.userName holds the friend's number, then the
            // current user is restored.
            String me = AppConfig.userName;
            AppConfig.userName = number;
            client = new WebSocketRTCClient((SignalingClient.SignalingEvents) listener, direct);
            AppConfig.userName = me;
            session.init(RuntimeEnvironment.getApplication(), new ChatSession.PeerParams(false, false, 0, 0, 0, 0, "VP8",
                    false, false, 0, "OPUS", false, false, false, false, false, false, false,
                    new ChatSession.DataChannelParams("")), (ChatSession.PeerEventListener) listener);
        }

        void await(String event) {
            Servers.await(event, () -> events.contains(event));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Object methods must not fall through to the event switch: equals and hashCode use
            // identity, since a null return would fail to unbox, and toString returns "peer".
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "peer";
            }
            StringBuilder event = new StringBuilder(method.getName());
            // Arguments are appended only when the first one is a String, so events such as
            // onChannelClose or ones carrying objects are recorded by name alone.
            if (args != null && args[0] instanceof String) {
                event.append(Arrays.toString(args));
            }
            events.add(event.toString());
            switch (method.getName()) {
                case "onDirectCallRoom":
                    room = (String) args[0];
                    break;
                case "onConnectedToRoom":
                    SignalingClient.CallEventInfo info = (SignalingClient.CallEventInfo) args[0];
                    initiator = info.initiator;
                    // The peer connection is created only after the room reports who initiates;
                    // the initiator then starts with an offer.
                    session.createPeerConnection(EglBase.create().getEglBaseContext(), null, new ArrayList<>(), null, info);
                    if (initiator) {
                        session.createOffer();
                    }
                    break;
                case "onRemoteDescription":
                    // The non-initiator sets the caller's offer and replies with an answer; the
                    // initiator only applies the answer it receives.
                    session.setRemoteDescription((SessionDescription) args[0]);
                    if (!initiator) {
                        session.createAnswer();
                    }
                    break;
                case "onRemoteIceCandidate":
                    session.addRemoteIceCandidate((IceCandidate) args[0]);
                    break;
                case "onLocalDescription":
                    // The initiator's local description goes out as an offer and the answerer's as
                    // a plain local description, matching the two roles the client sends.
                    if (initiator) {
                        client.sendOffer((SessionDescription) args[0]);
                    } else {
                        client.sendLocalDescription((SessionDescription) args[0]);
                    }
                    break;
                case "onLocalIceCandidate":
                    client.sendLocalIceCandidate((IceCandidate) args[0]);
                    break;
                default:
                    break;
            }
            // Every listener method is treated as void, so null is returned for all of them.
            return null;
        }
    }

    /** A ringing call from a friend whose country code has an i ("it") loads the flag under a Turkish locale. */
    @Test
    public void ringingFriendFromACountryWithAnILoadsTheFlagUnderATurkishLocale() throws Throwable {
        ActivityController<MainActivity> main = Users.signUpToMain(Users.newEmail("callee"), "secret1");
        SecondUser friend = friend(AppConfig.FriendAction.ACCEPT);
        // The friend's stored country code is "it"; under Turkish case rules a lower-case i maps
        // to a dotted capital İ, not to I.
        Users.storeCountry(friend.callNumber, "it");
        // The ringing screen is built inside the block, so loading the flag runs under the Turkish
        // locale.
        Users.inTurkish(() -> {
            DirectCallActivity call = ring(main.get(), friend, "323456789");
            // Passes only once the flag image request for the ringing friend has completed loading
            // into the view.
            Users.awaitGlideLoad(call.findViewById(R.id.preview_profile_region_flag));
            call.findViewById(R.id.btn_directcall_reject).performClick();
            Servers.await("the screen to close", call::isFinishing);
        });
    }
}
