package com.elrelin.coloradaptinglivewallpaper.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.loopj.android.http.RequestParams;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import cz.msebera.android.httpclient.Header;

/**
 * Chat over the local prosody: accounts come from the backend's sign-up, and each XmppManager is
 * built and connected the way MainActivity builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {

    @Test
    public void logsInAndDeliversToAnOnlineAndAnOfflineAccount() {
        Context app = RuntimeEnvironment.getApplication();
        AppUtils.initPrefs(app);
        AppDatabase.init(app);
        String aliceEmail = Users.newEmail("alice");
        String bobEmail = Users.newEmail("bob");
        String alice = signUp(aliceEmail);
        String bob = signUp(bobEmail);

        Inbox aliceInbox = new Inbox();
        XmppManager aliceChat = connect(alice, aliceEmail, aliceInbox);
        Servers.await("alice logged in", () -> aliceChat.connection.isAuthenticated());
        // Bob has not logged in yet: the server keeps the message for him. Bob logs in once the
        // server has acknowledged it (stream management), so it cannot arrive live.
        AtomicBoolean atServer = new AtomicBoolean();
        aliceChat.connection.addStanzaAcknowledgedListener(stanza -> atServer.set(stanza instanceof Message));
        aliceChat.sendAddFriendMessage(bob, "while you were away", AppConfig.FriendAction.REQ.ordinal());
        Servers.await("the server to take the message", atServer::get);

        Inbox bobInbox = new Inbox();
        XmppManager bobChat = connect(bob, bobEmail, bobInbox);
        Servers.await("the offline message", () -> bobInbox.size() == 1);
        assertEquals(alice + "|while you were away|true", bobInbox.get(0));

        aliceChat.sendAddFriendMessage(bob, "hello now", AppConfig.FriendAction.REQ.ordinal());
        Servers.await("the live message", () -> bobInbox.size() == 2);
        assertEquals(alice + "|hello now|false", bobInbox.get(1));
        ArrayList<ChatContent> stored = AppDatabase.getInstance().getChatHistory(0, 10, alice);
        assertEquals(2, stored.size());
        assertEquals("hello now", stored.get(1).getMsg());
        assertTrue(stored.get(1).isRecved());
        assertEquals("hello now", AppDatabase.getInstance().getLastChats().get(alice).getMsg());

        aliceChat.disconnectAsync();
        bobChat.disconnectAsync();
        Servers.await("disconnected", () -> !aliceChat.isConnected() && !bobChat.isConnected());
    }

    /** Signs up through ApiClient as LoginFragment does; the backend makes the XMPP account. Returns the call number. */
    static String signUp(String email) {
        RequestParams params = new RequestParams();
        params.add("email", email);
        params.add("password", "pw1234");
        params.add("birthYear", "1990");
        params.add("genderCode", "F");
        params.put("appType", "ARGO");
        String[] number = new String[1];
        ApiClient.registerUser(params, new ResponseHandler(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    number[0] = new JSONObject(new String(responseBody)).getString("userCallNumber");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        Servers.await("sign-up", () -> number[0] != null);
        return number[0];
    }

    /** MainActivity's connection set-up: user = call number, password = the e-mail's local part. */
    static XmppManager connect(String callNumber, String email, Inbox inbox) {
        XmppManager manager = new XmppManager();
        manager.listener = inbox;
        manager.username = callNumber;
        manager.password = email.substring(0, email.lastIndexOf("@"));
        XMPPTCPConnectionConfiguration.Builder configBuilder = XMPPTCPConnectionConfiguration.builder();
        configBuilder.setUsernameAndPassword(manager.username, manager.password);
        configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        configBuilder.setResource("argo");
        configBuilder.setServiceName("argo");
        configBuilder.setHost(AppConfig.chatHost);
        configBuilder.setPort(Integer.parseInt(AppConfig.xmppPort));
        manager.connectionListener = manager.new ConnectionStateListener();
        manager.messageListener = manager.new MessageListener();
        manager.connection = new XMPPTCPConnection(configBuilder.build());
        manager.connection.addConnectionListener(manager.connectionListener);
        manager.connection.addAsyncStanzaListener(manager.messageListener, null);
        manager.connection.setUseStreamManagement(true);
        manager.connection.setFromMode(XMPPConnection.FromMode.USER);
        manager.connectAsync();
        return manager;
    }

    /** Records chat messages as "from|text|delayed". */
    static final class Inbox implements XmppManager.ChatEventListener {
        private final List<String> messages = new ArrayList<>();

        synchronized int size() {
            return messages.size();
        }

        synchronized String get(int i) {
            return messages.get(i);
        }

        @Override
        public synchronized void onChatMessage(String from, String msg, boolean delayed) {
            messages.add(from + "|" + msg + "|" + delayed);
        }

        @Override
        public void onSystemMessage(String msg, int subtype) {
        }

        @Override
        public void onDirectMessage(String from, String msg, int subtype, boolean delayed) {
        }

        @Override
        public void onFileMessage(HashMap<String, String> message) {
        }

        @Override
        public void onPrivateChatMessage(String from, String msg, boolean delayed) {
        }

        @Override
        public void onFriendAdded() {
        }
    }
}
