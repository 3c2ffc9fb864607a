/*
 * Runs one XMPP chat connection for the app: it connects and logs in, sends JSON messages to peers
 * addressed as number@argo, and turns incoming messages into database rows and ChatEventListener
 * callbacks. connectAsync runs connection.connect() in an AsyncTask. When
 * ConnectionStateListener.connected fires, it limits the SASL mechanisms and logs in with username
 * and password, and the other callbacks keep the connected and authenticated flags current.
 * Outgoing messages go through a build*Json helper that wraps a msg_body object under a msg_type
 * ordinal. MessageListener.processPacket reverses that envelope by branching on msg_type and then
 * sub_type. The connection, listener and credential fields are public and shared through the
 * getInstance singleton, so callers must set them before connecting or sending.
 */
package com.elrelin.coloradaptinglivewallpaper.xmpp;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.json.JSONException;
import org.json.JSONObject;

public class XmppManager {
    /**
     * Written only by the ConnectionStateListener callbacks; isConnected() asks the connection
     * directly instead of reading this flag.
     */
    private boolean connected;
    /**
     * Becomes true in authenticated() and is cleared on close, on error, on every reconnect
     * attempt and even in reconnectionSuccessful. After a reconnect it therefore stays false until
     * authenticated() fires again.
     */
    private boolean authenticated;


    /**
     * Created lazily by getInstance(); the public constructor still lets other code build separate
     * managers.
     */
    private static XmppManager instance = null;

    /**
     * Passed to connection.login in connected(). The constructor sets both to empty strings, so
     * they must be assigned before connectAsync or the login uses empty credentials.
     */
    public String password,
            username;

    private boolean notifyUi;
    /**
     * The send methods, connectAsync and DisconnectTask use this without a null check, so it must
     * be set first; only isConnected() tolerates null.
     */
    public XMPPTCPConnection connection;

    public ConnectionStateListener connectionListener;
    public MessageListener messageListener;
    public RosterChangeListener rosterListener;
    public Roster roster;
    /**
     * Both are replaced on every send call, so they hold whichever chat was created last, not one
     * chat per peer.
     */
    public Chat chat;
    public ChatManager chatManager;
    public FileTransferManager fileTransferManager;

    /**
     * Called from processPacket without a null check. A null listener throws inside the outer try
     * and is only printed, and by then the branch may already have written its database rows.
     */
    public ChatEventListener listener;

    /**
     * The whole method is synchronized, so two first calls cannot both see null and create two
     * instances.
     */
    public synchronized static XmppManager getInstance() {
        if (instance == null) {
            synchronized (XmppManager.class) {
                instance = new XmppManager();
            }
        }
        return instance;
    }

    public XmppManager() {
        password = "";
        username = "";
    }

    /**
     * Tracks connection state in the outer flags and performs the login step. It can only do so
     * once it is added to the connection as a listener.
     */
    public final class ConnectionStateListener implements ConnectionListener {
        /**
         * Sleeps half a second and prints an interrupt instead of restoring the thread's
         * interrupted status.
         */
        private void pause() {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void authenticated(XMPPConnection conn, boolean resumed) {
            DebugLog.f();
            authenticated = true;

            Roster.SubscriptionMode mode = Roster.getDefaultSubscriptionMode();
            new StringBuilder().append("Authenticated! ").append(mode.toString());
            DebugLog.f();
            // pause() runs on a new thread, so authenticated() returns immediately and nothing
            // waits for the sleep.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    pause();
                }
            }).start();

            if (notifyUi)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                    }
                });
        }

        @Override
        public final void connected(XMPPConnection conn) {
            DebugLog.f();
            connected = true;
            new StringBuilder().append("Login! ").append(username).append(" , ").append("argo").append(" , ").append(password);
            DebugLog.f();
            try {
                // These settings are static SASL settings that affect every Smack connection in
                // the process. They leave PLAIN allowed and exclude SCRAM-SHA-1, ANONYMOUS and
                // DIGEST-MD5 before login negotiates a mechanism.
                SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
                SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
                SASLAuthentication.blacklistSASLMechanism("ANONYMOUS");
                SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
                // Login happens from inside the connected callback, so connect() alone leads to a
                // login. If login fails, the exception is only printed, authenticated() never
                // fires, and the flags stay connected=true and authenticated=false.
                connection.login(username, password);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void connectionClosed() {
            if (notifyUi)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                    }
                });
            DebugLog.f();
            // Closing clears both flags, whether the close came from disconnectAsync or from the
            // server.
            connected = false;
            authenticated = false;
        }

        @Override
        public final void connectionClosedOnError(Exception e) {
            if (notifyUi)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                    }
                });
            DebugLog.f();
            connected = false;
            authenticated = false;
        }

        @Override
        public final void reconnectingIn(int i) {
            new StringBuilder().append("Reconnectingin ").append(i);
            DebugLog.f();
            // Only authentication is cleared here; connected keeps its value while the reconnect
            // is pending.
            authenticated = false;
        }

        @Override
        public final void reconnectionFailed(Exception e) {
            if (notifyUi)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                    }
                });
            DebugLog.f();
            connected = false;
            authenticated = false;
        }

        @Override
        public final void reconnectionSuccessful() {
            if (notifyUi)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                    }
                });
            DebugLog.f();
            // The socket is back up, but authenticated stays false because this callback does not
            // itself mark the session as logged in.
            connected = true;
            authenticated = false;
        }
    }

    /**
     * Only logs roster changes; it changes no state and calls no ChatEventListener method.
     */
    public final class RosterChangeListener implements RosterListener {
        @Override
        public final void entriesAdded(Collection<String> c) {
            new StringBuilder().append("entriesAdded:").append(c.toString());
            DebugLog.f();
        }

        @Override
        public final void entriesDeleted(Collection<String> c) {
            new StringBuilder().append("entriesDeleted:").append(c.toString());
            DebugLog.f();
        }

        @Override
        public final void entriesUpdated(Collection<String> c) {
            new StringBuilder().append("entriesUpdated:").append(c.toString());
            DebugLog.f();
        }

        @Override
        public final void presenceChanged(Presence presence) {
            new StringBuilder().append("presenceChanged:").append(presence.toString());
            DebugLog.f();
        }
    }

    public final class MessageListener implements StanzaListener {
        /**
         * Handles one incoming stanza and ignores anything that is not a Message. The body is
         * parsed as JSON, the sender is looked up as a friend, and the work is split by msg_type
         * and then by msg_body.sub_type. Most branches write a ChatHistory row, update
         * LastChatHistory through saveChatContent, and then notify the listener. Exceptions inside
         * the main try are printed and the message is dropped.
         */
        @Override
        public final void processPacket(Stanza stanza) {
            new StringBuilder().append("processPacket:").append(stanza.toString());
            DebugLog.f();
            if (stanza instanceof Message) {
                Message incomingMessage = (Message) stanza;
                // Bodies that are null or empty carry no payload and are dropped before any
                // parsing or lookup.
                if (incomingMessage.getBody() == null)
                    return;
                if (incomingMessage.getBody().equals(""))
                    return;

                // A DelayInformation extension marks a message the server stored and delivered
                // later. Its stamp is then used as the message time instead of the arrival time.
                DelayInformation di = DelayInformation.from(stanza);
                boolean delayed = false;

                if (di != null) {
                    delayed = true;
                }
                new StringBuilder().append("===========>").append(" Recv Chat from:").append(incomingMessage.getFrom())
                        .append(", Msg:").append(incomingMessage.getBody()).append(", Offline:").append(delayed);
                DebugLog.f();
                String incomingMessageFrom = String.valueOf(incomingMessage.getFrom());
                // Keeps the text before the last '@', so "u1@argo/res" becomes "u1". This key is
                // used for every database row and callback. A sender without '@' gives index -1,
                // and substring then throws outside any try here.
                incomingMessageFrom = incomingMessageFrom.substring(0, incomingMessageFrom.lastIndexOf("@"));

                // Stays -1 when the body is not JSON or has no readable msg_type. Such a message
                // falls through to the final else, where json.getJSONObject on a null json throws
                // and the outer catch drops it.
                int msgType = -1;
                JSONObject json = AppUtils.parseJson(incomingMessage.getBody());
                FriendItem friend = AppDatabase.getInstance().getFriend(incomingMessageFrom);
                if (json != null) {
                    try {
                        msgType = json.getInt("msg_type");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A message is processed if it is a like-it, if the sender is not in the friend
                // table, or if the friend's status code is not "CUTOUT". Messages from a friend
                // with status "CUTOUT" are therefore dropped unless they are like-its.
                if (msgType == AppConfig.MessageType.MESSAGE_TYPE_LIKE_IT.ordinal()
                        || friend == null || !friend.getFriendStatusCode().equals("CUTOUT")) {
                    new StringBuilder().append("타입 : ").append(incomingMessage.getType()).append(" , isOfflineMsg : ").append(delayed);
                    DebugLog.b();
                    // Offline messages can arrive more than once, so a delayed message is skipped
                    // when ChatHistory already has a row with the same sender and the same
                    // formatted stamp. That match only works if stored times use the same
                    // "yyyy-MM-dd HH:mm:ss.SSS" pattern, as the time built below does.
                    if (delayed) {
                        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        Date delayTime = new Date(di.getStamp().getTime());
                        String time = sdfNow.format(delayTime);
                        new StringBuilder().append("delay msg time : ").append(time);
                        DebugLog.b();
                        //같은 거 왔으면 중단하기 위해 검색
                        Cursor cursor = AppDatabase.getInstance().getReadableDatabase()
                                .rawQuery("SELECT * FROM ChatHistory WHERE time = ? AND userCallNumber = ?;",
                                        new String[]{time, incomingMessageFrom});
                        // A matching row sets res to 25535, which makes the method return before
                        // anything is stored or reported.
                        int res = cursor.moveToNext() ? 25535 : -25535;
                        cursor.close();
                        if (res == 25535) {
                            DebugLog.b();
                            return;
                        }
                        DebugLog.b();
                    }

                    try {

                        // Both branches use the same millisecond pattern. This keeps stored times
                        // comparable with the duplicate lookup above for later redeliveries.
                        String time;
                        if (delayed) {
                            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            Date delayTime = new Date(di.getStamp().getTime());
                            time = sdfNow.format(delayTime);
                        } else {
                            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            time = sdfNow.format(Calendar.getInstance().getTime());
                        }

                        if (msgType == AppConfig.MessageType.MESSAGE_TYPE_SYSTEM.ordinal()) {
                            // Only the suspend sub_type reaches the listener. Other system
                            // sub_types, and a body without msg_body or sub_type, store nothing.
                            int subType = json.getJSONObject("msg_body").getInt("sub_type");

                            if (subType == AppConfig.SystemNoticeType.SYSTEM_TYPE_SUSPEND.ordinal()) {//퇴출당함
                                listener.onSystemMessage(json.getJSONObject("msg_body").getString("msg"), subType);
                            }
                        } else if (msgType == AppConfig.MessageType.MESSAGE_TYPE_DIRECT.ordinal()) {//직접호출
                            try {
                                int subType = json.getJSONObject("msg_body").getInt("sub_type");

                                String msg = json.getJSONObject("msg_body").getString("msg");

                                //DB체크
                                Cursor cursor = AppDatabase.getInstance().getReadableDatabase()
                                        .rawQuery("SELECT * FROM DirectCallHistory WHERE roomId = ?;", new String[]{msg});
                                // When DirectCallHistory already holds this room id (the msg
                                // field), the whole direct message is ignored: no row is written
                                // and no callback is made.
                                int res = cursor.moveToNext() ? 25535 : -25535;
                                cursor.close();

                                if (res != 25535) {
                                    ChatContent saveChat;

                                    // Reject and cancel each write a direct-call row with their
                                    // state code, and also update the last-chat entry. Any other
                                    // sub_type writes nothing but still reaches onDirectMessage
                                    // below.
                                    if (subType == AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_REJECT.ordinal()) {
                                        int state = 16;//거절

                                        saveChat = new ChatContent(true, state, msg, time);
                                        AppDatabase.getInstance().insertReceivedDirectCall(incomingMessageFrom, msg, state, time);
                                    } else if (subType == AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal()) {
                                        int state = 15;//취소

                                        saveChat = new ChatContent(true, state, msg, time);
                                        AppDatabase.getInstance().insertReceivedDirectCall(incomingMessageFrom, msg, state, time);
                                    } else {
                                        saveChat = null;
                                    }

                                    if (saveChat != null)
                                        saveChatContent(incomingMessageFrom, saveChat);

                                    listener.onDirectMessage(incomingMessageFrom, msg, subType, delayed);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (msgType == AppConfig.MessageType.MESSAGE_TYPE_FILE.ordinal()) {
                            try {
                                int subType;
                                String msg;

                                subType = json.getJSONObject("msg_body").getInt("sub_type");
                                msg = json.getJSONObject("msg_body").getString("msg");

                                // The map gives the listener the sender, the delayed flag as
                                // "true" or "false", the file id from msg, and mimeType "11".
                                // downloadUrl is added only when tmsg is present.
                                HashMap<String, String> mapData = new HashMap<>();
                                mapData.put("userCallNumber", incomingMessageFrom);
                                mapData.put("isDelayed", String.valueOf(delayed ? "true" : "false"));
                                mapData.put("fileUUID", msg);
                                mapData.put("mimeType", Integer.toString(11));

                                if (json.getJSONObject("msg_body").has("tmsg"))
                                    mapData.put("downloadUrl", json.getJSONObject("msg_body").getString("tmsg"));

                                // Only the image sub_type is stored and reported; files of other
                                // sub_types are dropped silently.
                                if (subType == AppConfig.TransferType.TRANS_TYPE_IMAGE.ordinal()) {
                                    ChatContent saveChat = new ChatContent(true, 11, msg, time);
                                    AppDatabase.getInstance().insertChat(incomingMessageFrom, saveChat);
                                    saveChatContent(incomingMessageFrom, saveChat);

                                    listener.onFileMessage(mapData);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (msgType == AppConfig.MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal()) {//친구신청
                            try {
                                int subType;
                                String msg = "";

                                subType = json.getJSONObject("msg_body").getInt("sub_type");
                                msg = json.getJSONObject("msg_body").getString("msg");

                                // REQ stores the text and notifies the listener. ACCEPT first sets
                                // the relation status to RES_ACCEPT and then does the same. IGNORE
                                // only sets RES_IGNORE, with no chat row and no callback. Other
                                // sub_types do nothing.
                                if (subType == AppConfig.FriendAction.REQ.ordinal()) {
                                    // 친구신청
                                    ChatContent saveChat = new ChatContent(true,
                                            10,
                                            msg,
                                            time);
                                    AppDatabase.getInstance().insertChat(incomingMessageFrom, saveChat);
                                    saveChatContent(incomingMessageFrom, saveChat);

                                    listener.onChatMessage(incomingMessageFrom, msg, delayed);
                                } else if (subType == AppConfig.FriendAction.ACCEPT.ordinal()) {
                                    // 수락
                                    ChatContent saveChat = new ChatContent(true, 10,
                                            msg,
                                            time);
                                    (AppDatabase.getInstance()).updateRelationStatus(incomingMessageFrom, AppConfig.FriendAction.RES_ACCEPT.ordinal());

                                    AppDatabase.getInstance().insertChat(incomingMessageFrom, saveChat);
                                    saveChatContent(incomingMessageFrom, saveChat);

                                    listener.onChatMessage(incomingMessageFrom, msg, delayed);
                                } else if (subType == AppConfig.FriendAction.IGNORE.ordinal()) {//받아들이지 않음
                                    (AppDatabase.getInstance()).updateRelationStatus(incomingMessageFrom, AppConfig.FriendAction.RES_IGNORE.ordinal());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (msgType == AppConfig.MessageType.MESSAGE_TYPE_PRIVATE_CHAT.ordinal()) {//채팅내용
                            try {
                                int subType;
                                String msg = "";

                                subType = json.getJSONObject("msg_body").getInt("sub_type");
                                msg = json.getJSONObject("msg_body").getString("msg");
                                // The sub_type is handed over only through this shared static
                                // field, and it is set before the callback. Private-chat messages
                                // are never written to the database here.
                                AppConfig.privateChatSubType = subType;
                                listener.onPrivateChatMessage(incomingMessageFrom, msg, delayed);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (msgType == AppConfig.MessageType.MESSAGE_TYPE_LIKE_IT.ordinal()) {
                            // A like-it reaches onFriendAdded only with the ADDED sub_type.
                            // Because of the filter above, this branch runs even when the friend
                            // is "CUTOUT".
                            if (json.getJSONObject("msg_body").getInt("sub_type") == AppConfig.ContactEventType.ADDED.ordinal()) {
                                listener.onFriendAdded();
                            }
                        } else {//채팅내용
                            // Handles MESSAGE_TYPE_CHAT and any msg_type not matched above. A tmsg
                            // is rejoined to msg after the separator character, so "hi" with tmsg
                            // "x" becomes "hi" + separator + "x", the form buildChatJson splits
                            // apart.
                            String msg = json.getJSONObject("msg_body").getString("msg");
                            if (json.getJSONObject("msg_body").has("tmsg"))
                                msg += "ᆠ" + json.getJSONObject("msg_body").getString("tmsg");

                            ChatContent saveChat = new ChatContent(true, 10,
                                    msg,
                                    time);
                            AppDatabase.getInstance().insertChat(incomingMessageFrom, saveChat);
                            saveChatContent(incomingMessageFrom, saveChat);

                            listener.onChatMessage(incomingMessageFrom, msg, delayed);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Upserts the sender's LastChatHistory row. A -25535 result from checkUserInTable leads to an
     * insert, and any other result leads to an update. A null chat does nothing.
     */
    private static void saveChatContent(String userNumber, ChatContent chat) {
        if (chat == null)
            return;
        int result = AppDatabase.getInstance().checkUserInTable("LastChatHistory", userNumber);
        if (result == -25535) {
            AppDatabase.getInstance().insertLastChat(userNumber, chat);
        } else {
            AppDatabase.getInstance().updateLastChat(userNumber, chat);
        }
    }


    /**
     * Each method is called synchronously from processPacket, after that branch's database writes.
     */
    public interface ChatEventListener {
        void onSystemMessage(String msg, int subtype);

        void onDirectMessage(String from, String msg, int subtype, boolean delayed);

        void onChatMessage(String from, String msg, boolean delayed);

        void onFileMessage(HashMap<String, String> message);

        void onPrivateChatMessage(String from, String msg, boolean delayed);

        void onFriendAdded();
    }

    /**
     * Builds a MESSAGE_TYPE_CHAT body. If msg contains the separator character, it is split at its
     * last occurrence. For example, "hi" + separator + "x" gives msg "hi", tmsg "x" and isPush
     * "1", while pmsg keeps the caller's value because it is stored before being reassigned.
     * Without the separator the body has no isPush key. A null msg throws, and the method returns
     * null.
     */
    public static String buildChatJson(String msg, String pmsg) {
        try {
            JSONObject body = new JSONObject();
            if (msg.contains("ᆠ")) {
                String tmsg = msg.substring(msg.lastIndexOf("ᆠ") + 1);
                msg = msg.substring(0, msg.lastIndexOf("ᆠ"));
                body.put("msg", msg);
                body.put("pmsg", pmsg);
                body.put("tmsg", tmsg);
                pmsg = "1";
                body.put("isPush", pmsg);
            } else {
                body.put("msg", msg);
                body.put("pmsg", pmsg);
            }
            JSONObject json = new JSONObject();
            json.put("msg_type", AppConfig.MessageType.MESSAGE_TYPE_CHAT.ordinal());
            json.put("msg_body", body);

            return json.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a MESSAGE_TYPE_DIRECT body. isPush is "0" only for the reject sub_type and "1" for
     * every other sub_type.
     */
    private static String buildDirectJson(int subtype, String msg, String pmsg) {
        try {

            JSONObject body = new JSONObject();
            body.put("msg", msg);
            body.put("pmsg", pmsg);

            body.put("sub_type", subtype);

            String isPush;
            isPush = (subtype == AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_REJECT.ordinal()) ? "0" : "1";

            body.put("isPush", isPush);

            JSONObject json = new JSONObject();
            json.put("msg_type", AppConfig.MessageType.MESSAGE_TYPE_DIRECT.ordinal());
            json.put("msg_body", body);

            return json.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a MESSAGE_TYPE_FILE body with isPush always "1". tmsg is included only when non-null,
     * and the receiver then reports it as downloadUrl.
     */
    private static String buildFileJson(int subtype, String msg, String pmsg, String tmsg) {
        try {

            JSONObject body = new JSONObject();
            body.put("msg", msg);
            body.put("pmsg", pmsg);

            body.put("sub_type", subtype);

            String isPush = "1";
            body.put("isPush", isPush);

            if (tmsg != null) {
                body.put("tmsg", tmsg);
            }

            JSONObject json = new JSONObject();
            json.put("msg_type", AppConfig.MessageType.MESSAGE_TYPE_FILE.ordinal());
            json.put("msg_body", body);

            return json.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a MESSAGE_TYPE_ADD_FRIEND body with no pmsg. isPush is "0" only for IGNORE.
     */
    private static String buildAddFriendJson(String msg, int subtype) {
        try {
            JSONObject body = new JSONObject();
            body.put("msg", msg);

            body.put("sub_type", subtype);

            String isPush;
            isPush = (subtype == AppConfig.FriendAction.IGNORE.ordinal()) ? "0" : "1";

            body.put("isPush", isPush);

            JSONObject json = new JSONObject();
            json.put("msg_type", AppConfig.MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal());
            json.put("msg_body", body);

            return json.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    /**
     * Builds a MESSAGE_TYPE_PRIVATE_CHAT body that always carries isPush "0".
     */
    private static String buildPrivateChatJson(String msg, int subtype) {
        try {

            JSONObject body = new JSONObject();
            body.put("msg", msg);

            body.put("sub_type", subtype);

            String isPush = "0";
            body.put("isPush", isPush);

            JSONObject json = new JSONObject();
            json.put("msg_type", AppConfig.MessageType.MESSAGE_TYPE_PRIVATE_CHAT.ordinal());
            json.put("msg_body", body);

            return json.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a body with only sub_type ADDED and isPush "0"; the receiver reads nothing else.
     */
    private static String buildLikeItJson() {
        try {

            JSONObject body = new JSONObject();

            body.put("sub_type", AppConfig.ContactEventType.ADDED.ordinal());

            String isPush = "0";
            body.put("isPush", isPush);

            JSONObject json = new JSONObject();
            json.put("msg_type", AppConfig.MessageType.MESSAGE_TYPE_LIKE_IT.ordinal());
            json.put("msg_body", body);

            return json.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Like every send method below, it sends only while the connection reports connected and
     * silently drops the message otherwise. A null connection throws here.
     */
    public final void sendLikeIt(String friendNumber) {
        // The "@argo" suffix is the part the receiver strips at the last '@' to recover the
        // number.
        String toID = friendNumber + "@argo";
        if (connection.isConnected()) {
            // A new Chat is created on every send, replacing the shared chat field. A
            // NotConnectedException from a disconnect between the check and the send is only
            // printed.
            chatManager = ChatManager.getInstanceFor(connection);
            chat = chatManager.createChat(toID);
            try {
                String sendMsg = buildLikeItJson();
                if (sendMsg != null)
                    chat.sendMessage(sendMsg);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a direct message built by buildDirectJson; a null build result sends nothing.
     */
    public final void sendDirectMessage(String toNumber, int subtype, String msg, String pushMsg) {
        String toID = toNumber + "@argo";

        if (connection.isConnected()) {
            chatManager = ChatManager.getInstanceFor(connection);
            chat = chatManager.createChat(toID);
            try {
                String sendMsg = buildDirectJson(subtype, msg, pushMsg);
                if (sendMsg != null)
                    chat.sendMessage(sendMsg);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a file notice built by buildFileJson; pass null tmsg to leave out the download link.
     */
    public final void sendFileMessage(String toNumber, int subtype, String msg, String pushMsg, String tmsg) {
        String toID = toNumber + "@argo";

        if (connection.isConnected()) {
            chatManager = ChatManager.getInstanceFor(connection);
            chat = chatManager.createChat(toID);
            try {
                String sendMsg = buildFileJson(subtype, msg, pushMsg, tmsg);
                if (sendMsg != null)
                    chat.sendMessage(sendMsg);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a friend request, acceptance or ignore built by buildAddFriendJson.
     */
    public final void sendAddFriendMessage(String toNumber, String msg, int subtype) {
        String toID = toNumber + "@argo";

        if (connection.isConnected()) {
            chatManager = ChatManager.getInstanceFor(connection);
            chat = chatManager.createChat(toID);
            try {
                String sendMsg = buildAddFriendJson(msg, subtype);
                if (sendMsg != null)
                    chat.sendMessage(sendMsg);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the connection on an AsyncTask worker. Login follows only through
     * ConnectionStateListener.connected.
     */
    public final void connectAsync() {
        new ConnectTask().execute();
    }

    /**
     * Sends a private-chat message built by buildPrivateChatJson.
     */
    public final void sendPrivateChatMessage(String userNumber, String msg, int subtype) {
        String toID = userNumber + "@argo";

        if (connection.isConnected()) {
            chatManager = ChatManager.getInstanceFor(connection);
            chat = chatManager.createChat(toID);
            try {
                String sendMsg = buildPrivateChatJson(msg, subtype);
                if (sendMsg != null)
                    chat.sendMessage(sendMsg);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the disconnect on a new thread so the caller does not block on the network. The closed
     * callback then clears the flags.
     */
    public final void disconnectAsync() {
        DebugLog.f();
        new Thread(new DisconnectTask(this)).start();
    }

    final class ConnectTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            return doConnect();
        }

        /**
         * connect() errors are only printed, and the result is null whether or not the connection
         * succeeded. Callers must check isConnected() or the connected callback instead.
         */
        private Boolean doConnect() {
            try {
                new StringBuilder().append("connect ").append(AppConfig.chatHost).append(" : ").append(AppConfig.xmppPort);
                connection.connect();
            } catch (IOException | SmackException e) {
                e.printStackTrace();
            } catch (XMPPException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The only null-safe connection check; callers can use it before the send methods, which
     * dereference connection directly.
     */
    public final boolean isConnected() {
        return ((connection != null) && (connection.isConnected()));
    }
}
