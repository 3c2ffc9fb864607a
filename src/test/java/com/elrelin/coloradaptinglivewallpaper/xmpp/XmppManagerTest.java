/*
 * Registers two accounts with the backend, connects each one's XmppManager through connect(), and
 * checks that an add-friend request reaches the recipient both while he is offline and once he is
 * online. The offline copy must arrive when he logs in, flagged delayed; the live copy must arrive
 * with the flag false. Inbox turns the chat callbacks into "from|text|delayed" strings for the
 * asserts, and Servers.await holds the test until each named condition turns true. The steps must
 * run in order: Alice authenticates first, then the server acknowledges the first message, and
 * only then does Bob connect. The test ends by checking the stored chat history and disconnecting
 * both accounts.
 */
package com.elrelin.coloradaptinglivewallpaper.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Chat over the local prosody: accounts come from the backend's sign-up, and each XmppManager is
 * built and connected the way MainActivity builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {

    @Test
    public void logsInAndDeliversToAnOnlineAndAnOfflineAccount() throws Exception {
        // Preferences and the database are set up before any account is made, because the checks
        // further down read AppDatabase.getInstance().
        Context app = RuntimeEnvironment.getApplication();
        AppUtils.initPrefs(app);
        AppDatabase.init(app);
        SecondUser aliceUser = SecondUser.register("alice", "F", "en");
        SecondUser bobUser = SecondUser.register("bob", "F", "en");
        // The callNumber is used both as the address passed to sendAddFriendMessage and as the
        // sender the inbox reports, so the expected strings are built from it.
        String alice = aliceUser.callNumber;
        String bob = bobUser.callNumber;

        Inbox aliceInbox = new Inbox();
        XmppManager aliceChat = connect(aliceUser, aliceInbox);
        // Nothing is sent until Alice is authenticated, so the send and its acknowledgement happen
        // on a logged-in stream.
        Servers.await("alice logged in", () -> aliceChat.connection.isAuthenticated());
        // Bob has not logged in yet: the server keeps the message for him. Bob logs in once the
        // server has acknowledged it (stream management), so it cannot arrive live.
        AtomicBoolean atServer = new AtomicBoolean();
        // Every acknowledgement overwrites the flag: a Message sets it true and any other stanza
        // sets it false.
        aliceChat.connection.addStanzaAcknowledgedListener(stanza -> atServer.set(stanza instanceof Message));
        // The test expects this add-friend request to reach Bob's onChatMessage, which is the only
        // callback Inbox records.
        aliceChat.sendAddFriendMessage(bob, "while you were away", AppConfig.FriendAction.REQ.ordinal());
        Servers.await("the server to take the message", atServer::get);

        Inbox bobInbox = new Inbox();
        XmppManager bobChat = connect(bobUser, bobInbox);
        Servers.await("the offline message", () -> bobInbox.size() == 1);
        // For example, "<alice's callNumber>|while you were away|true", where true means it was
        // reported as delayed.
        assertEquals(alice + "|while you were away|true", bobInbox.get(0));

        aliceChat.sendAddFriendMessage(bob, "hello now", AppConfig.FriendAction.REQ.ordinal());
        Servers.await("the live message", () -> bobInbox.size() == 2);
        // The live message has the delayed field false, which tells it apart from the copy the
        // server held.
        assertEquals(alice + "|hello now|false", bobInbox.get(1));
        ArrayList<ChatContent> stored = AppDatabase.getInstance().getChatHistory(0, 10, alice);
        // Both messages from alice are stored, and index 1 holds the later, live one.
        assertEquals(2, stored.size());
        assertEquals("hello now", stored.get(1).getMsg());
        assertTrue(stored.get(1).isRecved());
        // getLastChats is keyed by the partner's number and gives the newest message in that chat.
        assertEquals("hello now", AppDatabase.getInstance().getLastChats().get(alice).getMsg());

        aliceChat.disconnectAsync();
        bobChat.disconnectAsync();
        // The disconnects are asynchronous, so the test waits until neither manager reports a
        // connection.
        Servers.await("disconnected", () -> !aliceChat.isConnected() && !bobChat.isConnected());
    }

    /** MainActivity's listeners and stream settings on the user's XmppManager (its connection is set up as MainActivity's). */
    static XmppManager connect(SecondUser user, Inbox inbox) {
        // Uses the XmppManager that register attached to this user, rather than building a new
        // one.
        XmppManager manager = user.xmpp;
        manager.listener = inbox;
        // ConnectionStateListener and MessageListener are inner classes, so they must be created
        // through the manager they belong to.
        manager.connectionListener = manager.new ConnectionStateListener();
        manager.messageListener = manager.new MessageListener();
        // Both listeners are added before connectAsync, so no connection event or incoming stanza
        // can arrive before they are in place.
        manager.connection.addConnectionListener(manager.connectionListener);
        manager.connection.addAsyncStanzaListener(manager.messageListener, null);
        // Stream management has to be turned on before connecting; the acknowledgement listener in
        // the test depends on it.
        manager.connection.setUseStreamManagement(true);
        // With FromMode.USER, Smack stamps outgoing stanzas with the user's full JID as the
        // sender.
        manager.connection.setFromMode(XMPPConnection.FromMode.USER);
        // connectAsync returns at once, so callers must wait for authentication themselves.
        manager.connectAsync();
        return manager;
    }

    /** Records chat messages as "from|text|delayed". */
    static final class Inbox implements XmppManager.ChatEventListener {
        /**
         * Every access goes through synchronized methods, because messages are added from the
         * connection's listener calls while the test thread reads them.
         */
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

        /**
         * The callbacks below record nothing. A message that arrives through any of them leaves
         * the inbox unchanged, and the await for it times out.
         */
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
