/*
 * Runs MainActivity end to end: tab switching and status-bar colour, XMPP login and re-login after
 * a Wi-Fi broadcast together with UPnP discovery, friend sync on resume, incoming chats, likes and
 * files, and direct-call messages ending in a suspend notice. Each test signs a fresh user up into
 * MainActivity, then uses a second account, bob, to send REST requests and XMPP messages that
 * MainActivity must react to. Results arrive on other threads and are polled with Servers.await.
 * The assertions read the XmppManager, NatHelper, CacheManager and AppDatabase singletons.
 * nextStarted drains the shadow's started-activity queue to find one screen.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.DirectCallActivity;
import com.elrelin.coloradaptinglivewallpaper.Fragment.ChatRoomFragment;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.network.FileTransferClient;
import com.elrelin.coloradaptinglivewallpaper.network.NatHelper;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;
import com.loopj.android.http.RequestParams;

import org.jivesoftware.smack.chat.ChatManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tabsXmppLoginReconnectUpnpAndAppUse() throws Exception {
        // get() takes the activity out of the controller that signUpToMain returns.
        MainActivity main = Users.signUpToMain(Users.newEmail("ann"), "secret1").get();
        XmppManager xmpp = XmppManager.getInstance();
        Servers.await("XMPP login", () -> xmpp.connection.isAuthenticated());
        // The XMPP user id starts with the app's user name followed by the argo domain.
        assertTrue(xmpp.connection.getUser().startsWith(AppConfig.userName + "@argo"));
        // A uuid entry in CacheManager is taken as the sign that the app-use history request was
        // answered.
        Servers.await("app-use history answered", () -> CacheManager.getInstance().get("uuid") != null);

        // Tabs listed in page order, so clicking tab i must select ViewPager page i.
        int[] tabs = {R.id.main_tab_userlist, R.id.main_tab_chatlist, R.id.main_tab_historylist,
                R.id.main_tab_callpager, R.id.main_tab_setting};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(i, main.viewPager.getCurrentItem());
            assertTrue(main.findViewById(tabs[i]).isSelected());
            // Pages 0 to 2 expect colorPrimary on the status bar and pages 3 and 4
            // colorPrimaryDark; for example the call tab at index 3 gives colorPrimaryDark.
            int bar = main.getResources().getColor(i > 2 ? R.color.colorPrimaryDark : R.color.colorPrimary);
            assertEquals(bar, main.getWindow().getStatusBarColor());
        }

        // Wi-Fi comes back after the connection dropped: XMPP logs in again, UPnP finds no gateway.
        xmpp.connection.disconnect();
        // discovered is set to true so the later wait can see discovery run again and reset it.
        NatHelper nat = NatHelper.getInstance();
        nat.discovered = true;
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network info is installed on the shadow, so both
        // AppUtils.isWifiConnected and the app's receiver see Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(AppUtils.isWifiConnected(main));
        // This one connectivity broadcast is expected to trigger both the XMPP login and UPnP
        // discovery.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Servers.await("XMPP login again", () -> xmpp.connection.isAuthenticated());
        Servers.await("UPnP discovery", () -> !nat.discovered);
        // With no gateway found, gateways stays null and no port is mapped.
        assertNull(nat.gateways);
        assertEquals(0, nat.getMappedCount());
    }

    @Test
    public void friendSyncOnResumeStoresChangedPhoto() throws Exception {
        // The controller is kept so the activity can be paused and resumed later.
        ActivityController<MainActivity> controller = Users.signUpToMain(Users.newEmail("ann"), "secret1");
        String me = AppConfig.userName;
        SecondUser bob = SecondUser.signUp("bob", "M");
        // bob sends a friend request and uploads a photo, so the server holds a changed friend for
        // ann's next sync.
        bob.rest("friend request", h -> ApiClient.sendFriendRequest(me, h));
        byte[] photo = {1, 2, 3, 4};
        bob.uploadPhoto(photo);

        // Pausing and then resuming runs the friend sync that MainActivity does on resume.
        controller.pause().resume();
        Servers.await("bob's photo", () -> AppDatabase.getInstance().getProfileImg(bob.callNumber) != null);
        assertArrayEquals(photo, AppDatabase.getInstance().getProfileImg(bob.callNumber));
        // Once the app has handled the sync, ann's sync list on the server reads as an empty JSON
        // array; restAs runs the REST call as ann.
        Servers.await("sync list emptied", () -> "[]".equals(
                SecondUser.restAs(me, "sync list", ApiClient::getFriendsSync)));
        bob.close();
    }

    @Test
    public void incomingChatLikeAndFileReachTheirPlaces() throws Exception {
        MainActivity main = Users.signUpToMain(Users.newEmail("ann"), "secret1").get();
        Servers.await("XMPP login", () -> XmppManager.getInstance().connection.isAuthenticated());
        SecondUser bob = SecondUser.signUp("bob", "M");

        // A chat from someone unknown becomes a received friend request, then a toast with the name.
        bob.sendChat(AppConfig.userName, "hello");
        // The app keeps its own chat toast in main.toast; the wait ends when that toast is the
        // latest one shown.
        Servers.await("chat toast", () -> ShadowToast.getLatestToast() == main.toast);
        // bob is unknown to ann, so his chat first files him as a received friend request (RECV).
        assertEquals(AppConfig.FriendAction.RECV.ordinal(), AppDatabase.getInstance().getRelationStatus(bob.callNumber));
        assertEquals(bob.callNumber, ((TextView) main.toast.getView().findViewById(R.id.chat_name)).getText().toString());
        assertEquals("hello", ((TextView) main.toast.getView().findViewById(R.id.chat_msg)).getText().toString());

        // A like counts one more.
        int likes = Integer.parseInt(AppConfig.currentUser.getLikeItCount());
        bob.xmpp.sendLikeIt(AppConfig.userName);
        Servers.await("like", () -> Integer.parseInt(AppDatabase.getInstance().getUser(AppConfig.userName).getLikeItCount()) == likes + 1);

        // A photo is downloaded and stored under its fileUUID.
        byte[] image = {9, 8, 7};
        // bob uploads the bytes first; the server's JSON reply gives the fileUUID that the file
        // message carries.
        RequestParams file = new RequestParams();
        file.put("file", new ByteArrayInputStream(image), "a.jpg", "image/jpeg");
        String uuid = new JSONObject(bob.rest("upload", h -> FileTransferClient.uploadFile(file, h))).getString("fileUUID");
        bob.xmpp.sendFileMessage(AppConfig.userName, AppConfig.TransferType.TRANS_TYPE_IMAGE.ordinal(), uuid, "photo", null);
        // The downloaded file is stored in contentDirectory under the uuid itself as its name.
        File stored = new File(AppConfig.contentDirectory, uuid);
        Servers.await("stored photo", stored::exists);
        assertArrayEquals(image, Files.readAllBytes(stored.toPath()));
        // For a photo the toast shows the attach-photo string rather than the message text.
        Servers.await("photo toast", () -> main.getString(R.string.LN_CHAT_ATTACH_PHOTO).contentEquals(
                ((TextView) main.toast.getView().findViewById(R.id.chat_msg)).getText()));
        bob.close();
    }

    @Test
    public void directCallRequestCancelAndSuspendNotice() throws Exception {
        MainActivity main = Users.signUpToMain(Users.newEmail("ann"), "secret1").get();
        Servers.await("XMPP login", () -> XmppManager.getInstance().connection.isAuthenticated());
        SecondUser bob = SecondUser.signUp("bob", "M");
        bob.sendChat(AppConfig.userName, "hi");
        // bob's chat is sent first so he has a relation entry before any call message arrives.
        Servers.await("bob known", () -> AppDatabase.getInstance().getRelationStatus(bob.callNumber) != -25535);

        // A request opens the call screen as receiver after a second.
        int request = AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal();
        bob.xmpp.sendDirectMessage(AppConfig.userName, request, "room1", "call");
        // The call screen is started after a delay, so once the request is cached the main
        // looper's clock is advanced 1100 ms to let it start.
        Servers.await("call request", () -> CacheManager.getInstance().containsKey("DirectCallStartTime"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // nextStarted skips other started screens and returns the DirectCallActivity intent, whose
        // extras give the side, the caller's number and the room.
        Intent call = nextStarted(main, DirectCallActivity.class);
        assertEquals("Reciever", call.getStringExtra("type"));
        assertEquals(bob.callNumber, call.getStringExtra("userCallNumber"));
        assertEquals("room1", call.getStringExtra("roomId"));

        // A request cancelled at once opens nothing; the cancel is kept for the call screen.
        bob.xmpp.sendDirectMessage(AppConfig.userName, request, "room2", "call");
        bob.xmpp.sendDirectMessage(AppConfig.userName,
                AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal(), "room2", "cancel");
        Servers.await("cancel", () -> "room2".equals(CacheManager.getInstance().get("DirectCallCancel")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(nextStarted(main, DirectCallActivity.class));

        // A rejected call shows in the chat list.
        bob.xmpp.sendDirectMessage(AppConfig.userName,
                AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_REJECT.ordinal(), "room3", "busy");
        ChatRoomFragment rooms = null;
        // The chat-room list fragment is found among MainActivity's fragments; if there are
        // several matches, the last one is kept.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatRoomFragment) {
                rooms = (ChatRoomFragment) f;
            }
        }
        // A final copy is needed because the lambda below can only capture effectively final
        // locals.
        ChatRoomFragment chats = rooms;
        // indexOfUser returns -1 until bob's row is listed; after that, the row's message must be
        // the reject string.
        Servers.await("reject listed", () -> chats.adapter.indexOfUser(bob.callNumber) != -1 && main.getString(
                R.string.LN_FRIEND_DIRECTCALL_REJECT).equals(chats.adapter.getItem(chats.adapter.indexOfUser(bob.callNumber)).message));

        // The server's suspend notice shows its text and returns to the login screen.
        ChatManager.getInstanceFor(bob.xmpp.connection).createChat(AppConfig.userName + "@argo")
                .sendMessage("{\"msg_type\":0,\"msg_body\":{\"sub_type\":1,\"msg\":\"suspended\"}}");
        Servers.await("suspend toast", () -> "suspended".equals(ShadowToast.getTextOfLatestToast()));
        // Four seconds on the main looper let the delayed return to LoginActivity happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotNull(nextStarted(main, LoginActivity.class));
        assertTrue(main.isFinishing());
        bob.close();
    }

    /** The next activity started (by any screen) of the given class, or null; the ones before are skipped. */
    static Intent nextStarted(MainActivity main, Class<?> type) {
        Intent intent;
        // Each call removes one intent from the shadow's queue, so skipped intents are gone for
        // later calls as well.
        while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
