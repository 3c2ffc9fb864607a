/*
 * Hosts the five-tab main screen and routes real-time chat, file and direct-call events into it.
 * Callbacks in xmppListener wrap each XmppManager event in a Message with a numeric code and post
 * it to messageHandler. That handler's switch runs on the main looper: it looks up users,
 * downloads profiles and files, shows toasts or dialogs, and forwards results to tab fragments
 * through dispatchToFragment. onCreate builds the pager, configures and starts the XMPP
 * connection, and registers a receiver that reconnects after network changes and disconnects when
 * the home or recent-apps key is pressed. The static instance, chatCallback and several
 * CacheManager keys carry state between this screen, open chats and DirectCallActivity.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Base.BaseActivity;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.DirectCallActivity;
import com.elrelin.coloradaptinglivewallpaper.Fragment.CallPagerFragment;
import com.elrelin.coloradaptinglivewallpaper.Fragment.ChatRoomFragment;
import com.elrelin.coloradaptinglivewallpaper.Fragment.HistoryFragment;
import com.elrelin.coloradaptinglivewallpaper.Fragment.SettingFragment;
import com.elrelin.coloradaptinglivewallpaper.Fragment.UserListFragment;
import com.elrelin.coloradaptinglivewallpaper.Model.FilterItemElement;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;
import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.Others.CustomViewPager;
import com.elrelin.coloradaptinglivewallpaper.Others.FilterAssets;
import com.elrelin.coloradaptinglivewallpaper.Others.RadiusImageView;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.network.FileTransferClient;
import com.elrelin.coloradaptinglivewallpaper.network.NatHelper;
import com.elrelin.coloradaptinglivewallpaper.dialog.NoticeDialog;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.database.ViewUtils;
import com.elrelin.coloradaptinglivewallpaper.listener.TabEventListener;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the first
     * screen is created and after it is destroyed.
     */
    public static MainActivity instance;
    /**
     * Static, so only one open chat receives messages at a time. The handler compares its
     * getUserCallNumber with the sender to choose between delivering the message and showing a
     * notification; onActivityResult clears it on results 2021 and 2022.
     */
    static ChatCallback chatCallback;
    /**
     * Treated throughout as the sign that a direct call screen is open. Cancel, end and switch
     * requests go to it, and an incoming request shows the switch dialog instead of starting a
     * second call screen.
     */
    public DirectCallActivity.CallListener directCallListener;
    private final String className = "MainActivity";
    public CustomViewPager viewPager;
    /**
     * Created in onCreate. Every handler branch that reaches a fragment goes through its getItem
     * cache, so the adapter must exist before any message is processed.
     */
    FragmentTabAdapter tabAdapter;
    /**
     * One Toast shared by every notification; showChatNotification replaces its view, gravity and
     * duration before each show.
     */
    Toast toast;
    private String logTag = "ChatXMPP_TAG";
    private XmppManager xmppManager;
    /**
     * Set when the home or recent-apps key is first seen and cleared in onResume, so one trip to
     * the background sends a single exit record and a single disconnect even if the system
     * broadcast repeats.
     */
    private boolean homePressed;
    /**
     * Each callback only packs its arguments into a Message and posts it, so all real handling
     * happens in messageHandler on the main thread. The maps hold only strings, so isDelay travels
     * as the text true or false and is compared back with equals.
     */
    private final XmppManager.ChatEventListener xmppListener = new XmppManager.ChatEventListener() {
        @Override
        public void onSystemMessage(String msg, int noticeType) {
            DebugLog.logInfo();
            // Code 903 carries the notice text in obj and the notice type in arg1; case 903 acts
            // only on the suspend type.
            Message systemMsg = new Message();
            systemMsg.what = 903;     //SYSTEM_MESSAGE
            systemMsg.obj = msg;
            systemMsg.arg1 = noticeType;
            messageHandler.sendMessage(systemMsg);
        }

        @Override
        public void onPrivateChatMessage(String userCallNumber, String msg, boolean isDelay) {
            if (!isDelay) {
                String s = "[DELAY] " + userCallNumber + " : " + msg;
            }
            DebugLog.logInfo();
            String s = "onShowChat, callNumber : " + userCallNumber + " , msg : " + msg;
            DebugLog.logVerbose();
            //1:1메세지 수신
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("userCallNumber", userCallNumber);
            map.put("chatMsg", msg);
            map.put("isDelay", isDelay ? "true" : "false");

            // Private messages go out as code 908; case 908 forwards them only while the match tab
            // is active and otherwise drops them.
            Message chatMsg = new Message();
            chatMsg.what = 908; //privateChat...
            chatMsg.obj = map;
            messageHandler.sendMessage(chatMsg);
        }

        @Override
        public void onChatMessage(String userCallNumber, String msg, boolean isDelay) {
            if (!isDelay) {
                String s = "[DELAY] " + userCallNumber + " : " + msg;
            }
            DebugLog.logInfo();
            String s = "onShowChat, callNumber : " + userCallNumber + " , msg : " + msg;
            DebugLog.logVerbose();

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("userCallNumber", userCallNumber);
            map.put("chatMsg", msg);
            map.put("isDelay", isDelay ? "true" : "false");

            // Code 904 is the main chat path: unlike 908 it may add an unknown sender as a new
            // friend and show a notification.
            Message chatMsg = new Message();
            chatMsg.what = 904; //CHAT_MESSAGE
            chatMsg.obj = map;
            messageHandler.sendMessage(chatMsg);
        }

        @Override
        public void onFriendAdded() {
            // Code 907 raises the current user's like-it count by one in the local database.
            messageHandler.sendEmptyMessage(907);//onLikeItRecved
        }

        @Override
        public void onDirectMessage(String callNumber, String roomId, int type, boolean isDelay) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("userCallNumber", callNumber);
            map.put("roomId", roomId);
            map.put("isDelay", isDelay ? "true" : "false");

            // Code 906 keeps the direct message type in arg1; case 906 compares it with
            // DirectMessageType ordinals to tell cancel, request and every other type apart.
            Message chatMsg = new Message();
            chatMsg.what = 906;
            chatMsg.obj = map;
            chatMsg.arg1 = type;
            messageHandler.sendMessage(chatMsg);
        }

        @Override
        public void onFileMessage(HashMap<String, String> fileMsg) {
            DebugLog.logInfo();
            // Code 1003 downloads the file before anything else happens. The success paths read
            // isDelayed and mimeType from this map without checks, so both keys must be present in
            // fileMsg.
            Message message = new Message();
            message.what = 1003;//HANDLE_FILE_MESSAGE;
            message.obj = fileMsg;
            messageHandler.sendMessage(message);
        }
    };
    /**
     * Registered in onCreate for connectivity changes and system-dialog closes. onDestroy
     * unregisters it once and nulls the field, so a repeated unregister is skipped.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                //연결상태가 바뀌는 경우에만 작업 수행
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Only Wi-Fi starts gateway discovery; any other state, including no
                    // connection at all, clears the cached NAT data.
                    boolean isWifi = AppUtils.isWifiConnected(context);
                    boolean isMobile = AppUtils.isMobileConnected(context);

                    String s = "Network Check : " + isWifi + " , " + isMobile;
                    DebugLog.logDebug();

                    // The NatHelper work runs on its own thread so onReceive, which runs on the
                    // main thread, does not wait for discovery; discoverGateway can throw
                    // IOException.
                    Thread t = null;
                    if (isWifi) {
                        t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                NatHelper natHelper = NatHelper.getInstance();
                                // Both threads lock the NatHelper singleton, so a reset after
                                // losing Wi-Fi cannot interleave with a discovery that is still
                                // running.
                                synchronized (natHelper) {
                                    DebugLog.logVerbose();
                                    try {
                                        DebugLog.logError();
                                        // A failed discovery or an IOException or
                                        // NullPointerException is only logged; no retry is
                                        // scheduled until the next connectivity broadcast.
                                        if (natHelper.discoverGateway()) {
                                            String s = "$NatHelper : Found IGD IP. " + natHelper.externalIpAddress;
                                        }
                                        DebugLog.logError();
                                    } catch (IOException | NullPointerException e) {
                                        e.printStackTrace();
                                        String s = "$NatHelper : " + e.toString();
                                        DebugLog.logError();
                                    }
                                }
                            }
                        });
                    } else {
                        t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                NatHelper natHelper = NatHelper.getInstance();
                                synchronized (natHelper) {
                                    DebugLog.logVerbose();
                                    // Without Wi-Fi the connection flags, port mappings, external
                                    // address and gateway list are all cleared so a later
                                    // discovery starts from nothing.
                                    natHelper.connected = false;
                                    natHelper.discovered = false;
                                    natHelper.mappedPorts = null;
                                    natHelper.externalIpAddress = null;
                                    natHelper.gateways = null;
                                }
                            }
                        });
                    }
                    // t is always assigned by one of the two branches above, so start never sees
                    // null.
                    t.start();
                    //XMPP 연결이 끊어져 있다면, 연결을 시도한다.
                    if (xmppManager != null && !xmppManager.isConnected()) {
                        // Any connectivity change, including a loss, retries the XMPP connection
                        // when it is down; the null check keeps this from running before onCreate
                        // has set xmppManager.
                        connectXmpp();
                    }
                } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    // The reason extra decides what happens: only homekey and recentapps are acted
                    // on, and the homePressed check keeps repeated broadcasts from sending more
                    // exit records.
                    String reason = intent.getStringExtra("reason");
                    if (reason != null) {
                        String s = "receive action:" + action + "," + "reason:" + reason;
                        DebugLog.logDebug();

                        if ((reason.equals("homekey") || reason.equals("recentapps")) &&
                                !homePressed) {
                            homePressed = true;
                            DebugLog.logDebug();
                            // Sends an exit record and drops the XMPP link while the app is in the
                            // background; onResume sends a start record and reconnects.
                            sendAppUseHistory(true);
                            //홈버튼을 눌렸을때 XMPP 접속이 되어있다면 XMPP 접속을 끊는다.
                            if (xmppManager != null && xmppManager.isConnected()) {
                                disconnectXmpp();
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Bound to the main looper, so the XMPP callbacks, the download callbacks and the delayed
     * posts all run on the UI thread in the order they were posted.
     */
    final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes in use: 903 system notice, 904 chat, 906 direct call message, 907 like-it, 908
            // private chat, 1001 delayed call screen launch, 1002 file ready, 1003 file download,
            // 1004 chat tab refresh, 1005 notice dialog; any other code is ignored.
            switch (msg.what) {
                case 903: {
                    int noticeType = msg.arg1;
                    final String noticeMsg = msg.obj.toString();
                    // Only a suspend notice acts: its text is shown as a toast and, 4000 ms later,
                    // goToLogin opens the login screen and finishes this one. Every other notice
                    // type is dropped.
                    if (noticeType == AppConfig.SystemNoticeType.SYSTEM_TYPE_SUSPEND.ordinal()) {
                        AppUtils.showToast(MainActivity.this, noticeMsg);
                        // new Handler() binds to the current thread's looper, which is the main
                        // one because handleMessage runs there.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goToLogin();
                            }
                        }, 4000);
                    }
                    break;
                }
                case 904: {
                    // The unchecked cast relies on the listener having put a String map in obj for
                    // code 904.
                    HashMap<String, String> map = (HashMap<String, String>) msg.obj;
                    String userCallNumber = map.get("userCallNumber");
                    String chatMsg = map.get("chatMsg");
                    boolean isDelay = map.get("isDelay").equals("true");

                    String s = logTag;
                    DebugLog.logVerbose();

                    // An open chat with this sender takes the message directly; nothing is stored
                    // or notified in that case.
                    if (chatCallback != null && chatCallback.getUserCallNumber().equals(userCallNumber)) {
                        s = logTag;
                        DebugLog.logVerbose();

                        s = logTag;
                        String s2 = "recvChatMsg : " + chatMsg;
                        DebugLog.logVerbose();

                        chatCallback.onChatMessage(userCallNumber, chatMsg);
                    } else if (chatCallback == null || !chatCallback.getUserCallNumber().equals(userCallNumber)) {
                        s = logTag;
                        DebugLog.logVerbose();
                        // checkUserInTable decides the branch: -25535 fetches the sender from the
                        // server and stores them as a new friend, any other value shows a
                        // notification for the existing friend.
                        int recv = AppDatabase.getInstance().checkUserInTable("FriendTable", userCallNumber);

                        if (recv == -25535) {
                            s = logTag;
                            DebugLog.logVerbose();

                            ApiClient.getInstance().getUser(userCallNumber, new ResponseHandler(MainActivity.this) {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    String json = new String(responseBody);
                                    String s2 = "lookupUserInfo CALL : " + json;
                                    DebugLog.logError();

                                    try {
                                        // The new friend is stored with status NONE and relation
                                        // RECV. downloadProfileImageForChat then saves the picture
                                        // and, once that request ends, either shows the
                                        // notification or only refreshes the chat tab.
                                        UserInfo receivedUserInfo = AppUtils.fromJson(json, UserInfo.class);

                                        FriendItem newFriend = new FriendItem();
                                        newFriend.setFriendStatusCode("NONE");
                                        newFriend.setFriendUserCallNumber(userCallNumber);
                                        newFriend.setFriendUser(receivedUserInfo);
                                        newFriend.setRelationStatus(AppConfig.FriendAction.RECV.ordinal());
                                        newFriend.setModDateGMT(receivedUserInfo.getModDateGMT());

                                        downloadProfileImageForChat(MainActivity.this, userCallNumber, chatMsg, isDelay);

                                        AppDatabase.getInstance().insertUser(receivedUserInfo);
                                        AppDatabase.getInstance().insertFriend(newFriend);

                                        // getItem(3) returns the cached CallPagerFragment; while a
                                        // match is active the friend request is shown there
                                        // together with the first message.
                                        CallPagerFragment matchFragment = (CallPagerFragment) tabAdapter.getItem(3);
                                        if (matchFragment.isMatchActive) {
                                            HashMap<String, Object> data = new HashMap<>();
                                            data.put("userInfo", receivedUserInfo);
                                            data.put("msg", chatMsg);

                                            dispatchToFragment(14, AppEvent.RECEIVE_FRIEND_REQUEST, data);
                                        }

                                        // With a call screen open, DirectCallActivity is started
                                        // again with the sender's call number and message.
                                        if (directCallListener != null) {
                                            Intent intent = new Intent(MainActivity.this, DirectCallActivity.class);
                                            intent.putExtra("userCallNumber", receivedUserInfo.getUserCallNumber());
                                            intent.putExtra("msg", chatMsg);
                                            startActivity(intent);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    super.onFailure(statusCode, headers, responseBody, error);
                                }
                            });
                        } else {
                            s = logTag;
                            DebugLog.logVerbose();
                            // handleMessage already runs on the main thread, so runOnUiThread runs
                            // this at once; type 10 marks a text message for showChatNotification.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showChatNotification(MainActivity.this, chatMsg, 10, userCallNumber, isDelay);
                                }
                            });
                        }
                    }
                    s = logTag;
                    DebugLog.logVerbose();
                    break;
                }
                case 906: {
                    HashMap<String, String> map = (HashMap<String, String>) msg.obj;
                    String userCallNumber = map.get("userCallNumber");
                    String roomId = map.get("roomId");
                    int type = msg.arg1;
                    // Three kinds of direct message are handled: cancel, request, and every other
                    // type, which ends any open call.
                    if (type == AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal()) {
                        String s = "TYPE CANCEL Roomid : " + roomId;
                        DebugLog.logDebug();
                        if (CacheManager.getInstance().containsKey("DirectCallStartTime")) {
                            // Seconds since the request scheduled its call screen: the cast covers
                            // the millisecond difference, then integer division truncates, so 2500
                            // ms gives 2.
                            int diffTime = (int) (System.currentTimeMillis() - (Long) CacheManager.getInstance().get("DirectCallStartTime")) / 1000;

                            String s1 = "TYPE CANCEL diffTime : " + diffTime;

                            DebugLog.logDebug();

                            // The call screen was queued with a 1000 ms delay (500 ms from
                            // launchDirectCallActivity), so a cancel within 3 seconds may still
                            // find message 1001 waiting and removes it before the screen opens.
                            if (diffTime < 3) {
                                messageHandler.removeMessages(1001);
                            }
                        }

                        // With no call screen open, the cancelled room id is kept in CacheManager
                        // under DirectCallCancel instead; in both cases the chat tab then
                        // refreshes the caller's row.
                        if (directCallListener != null) {
                            directCallListener.cancelCall(roomId);
                        } else {
                            CacheManager.getInstance().put("DirectCallCancel", roomId);
                        }

                        HashMap<String, Object> data = new HashMap<>();
                        data.put("userCallNumber", userCallNumber);

                        // Tab code 12 reaches the chat room fragment at pager position 1.
                        dispatchToFragment(12, AppEvent.REFRESH, data);
                    } else if (type == AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal()) {
                        String tem_str = "MESSAGE_TYPE_DIRECT_REQUEST Roomid : " + roomId;
                        DebugLog.logDebug();

                        // A request is acted on only when checkUserInTable does not return -25535,
                        // the value the chat path answers by fetching the sender as a new friend.
                        int recv = AppDatabase.getInstance().checkUserInTable("FriendTable", userCallNumber);

                        if (recv != -25535) {
                            // The caller's local row titles whichever dialog is shown, so getUser
                            // must return a row for this call number.
                            final UserInfo receivedUserInfo = AppDatabase.getInstance().getUser(userCallNumber);
                            CallPagerFragment matchFragment = (CallPagerFragment) tabAdapter.getItem(3);
                            // Three outcomes: with no match active and a call screen open, ask to
                            // switch; with no match and no call screen, open DirectCallActivity as
                            // receiver after 1000 ms; with a match active, ask whether to leave it
                            // for this call.
                            if (!matchFragment.isMatchActive) {
                                if (directCallListener != null) {
                                    showCallDisconnectDialog(MainActivity.this, receivedUserInfo.getUserName(), userCallNumber, roomId);
                                } else {
                                    Intent intent = new Intent(MainActivity.this, DirectCallActivity.class);
                                    intent.putExtra("type", "Reciever");
                                    intent.putExtra("userCallNumber", userCallNumber);
                                    intent.putExtra("roomId", roomId);
                                    // The stored start time lets a cancel arriving within 3
                                    // seconds remove this delayed launch, as the cancel branch
                                    // above does.
                                    CacheManager.getInstance().put("DirectCallStartTime", System.currentTimeMillis());

                                    Message m = new Message();
                                    m.what = 1001;
                                    m.obj = intent;
                                    messageHandler.sendMessageDelayed(m, 1000);
                                }
                            } else {
                                showCallDisconnectConfirm(MainActivity.this, receivedUserInfo.getUserName(), userCallNumber, roomId);
                            }
                        }
                    } else {
                        // Any other direct message type ends the open call, if any, and refreshes
                        // the caller in the chat tab.
                        DebugLog.logDebug();
                        if (directCallListener != null) {
                            directCallListener.endCall();
                        }

                        HashMap<String, Object> data = new HashMap<>();
                        data.put("userCallNumber", userCallNumber);

                        dispatchToFragment(12, AppEvent.REFRESH, data);
                    }
                }
                break;
                case 907: {//onLikeItRecved
                    // The count is stored as a string. Blank or null leaves it untouched;
                    // otherwise, for example, 4 becomes 5, which is saved, copied to
                    // AppConfig.currentUser and announced to the call tab as UPDATE_LIKEIT. A
                    // non-numeric value makes parseInt throw NumberFormatException.
                    UserInfo updateUserInfo = AppDatabase.getInstance().getUser(AppConfig.userName);
                    String temp = updateUserInfo.getLikeItCount();

                    String tem_str = "onLikeItRecved, temp : " + temp;
                    DebugLog.logInfo();
                    if (temp == null || temp.trim().equals("")) {
                        return;
                    }
                    int upLikeIt = Integer.parseInt(temp) + 1;
                    updateUserInfo.setLikeItCount(Integer.toString(upLikeIt));
                    AppDatabase.getInstance().updateUser(AppConfig.userName, updateUserInfo);
                    AppConfig.currentUser = updateUserInfo;
                    dispatchToFragment(14, AppEvent.UPDATE_LIKEIT, null);
                }
                break;
                case 908: {
                    HashMap<String, String> map = (HashMap<String, String>) msg.obj;
                    String userCallNumber = map.get("userCallNumber");
                    String chatMsg = map.get("chatMsg");
                    boolean isDelay = map.get("isDelay").equals("true");

                    // The sender's profile is fetched on every private message, but it reaches the
                    // call tab only while a match is active; otherwise the message is dropped.
                    ApiClient.getInstance().getUser(userCallNumber, new ResponseHandler(MainActivity.this) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                UserInfo receivedUserInfo = AppUtils.fromJson(new String(responseBody), UserInfo.class);
                                CallPagerFragment matchFragment = (CallPagerFragment) tabAdapter.getItem(3);
                                if (matchFragment.isMatchActive) {
                                    HashMap<String, Object> data = new HashMap<>();
                                    data.put("userInfo", receivedUserInfo);
                                    data.put("msg", chatMsg);
                                    dispatchToFragment(14, AppEvent.RECEIVE_PRIVAE_CHAT_REQUEST, data);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                        }
                    });
                }
                break;
                case 1001: {
                    // Launches the queued DirectCallActivity under request code 2000, whose result
                    // onActivityResult handles. FLAG_ACTIVITY_NO_USER_ACTION keeps this launch
                    // from calling onUserLeaveHint on this activity.
                    Intent newIntent = (Intent) msg.obj;
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    startActivityForResult(newIntent, 2000);
                    // Zero animations make the call screen appear without a transition, and the
                    // call tab is told to pause its preview.
                    overridePendingTransition(0, 0);
                    dispatchToFragment(14, AppEvent.PAUSE_PREVIEW, null);
                }
                break;
                case 1002: {
                    HashMap<String, String> map = (HashMap<String, String>) msg.obj;
                    String userCallNumber = map.get("userCallNumber");
                    final String fileUUID = map.get("fileUUID");
                    String temp = map.get("mimeType");
                    // mimeType arrives as a decimal string; a non-numeric or absent value throws
                    // NumberFormatException here.
                    int mimeType = Integer.parseInt(temp);
                    boolean isDelayed = map.get("isDelayed").equals("true");

                    // Delivers the file to the matching open chat; otherwise a notification is
                    // shown with the file id in place of message text.
                    if ((chatCallback != null && chatCallback.getUserCallNumber().equals(userCallNumber)) || (chatCallback != null && chatCallback.getUserCallNumber().equals(userCallNumber))) {
                        chatCallback.onFileReceived(userCallNumber, fileUUID, mimeType);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showChatNotification(MainActivity.this, fileUUID, mimeType, userCallNumber, isDelayed);
                            }
                        });
                    }
                }
                break;
                case 1003: {
                    final HashMap<String, String> map = (HashMap<String, String>) msg.obj;
                    // Only fileUUID and, when present, downloadUrl are sent to FileTransferClient;
                    // the rest of the map stays for the callbacks.
                    HashMap<String, String> requestParams = new HashMap<>();
                    requestParams.put("fileUUID", map.get("fileUUID"));

                    if (map.containsKey("downloadUrl")) {
                        requestParams.put("downloadUrl", map.get("downloadUrl"));
                    }

                    FileTransferClient.getInstance().downloadFromMap(requestParams, new ResponseHandler(MainActivity.this) {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] responseBody) {

                            String userCallNumber = map.get("userCallNumber");
                            String fileUUID = map.get("fileUUID");
                            // A file id that is not a single plain name is neither saved nor
                            // announced; isPlainFileName rejects separators and dot entries, so
                            // the name cannot point into another folder.
                            if (fileUUID != null && !isPlainFileName(fileUUID)) {
                                return;
                            }
                            boolean isDelayed = map.get("isDelayed").equals("true");
                            int mimeType = Integer.parseInt(map.get("mimeType"));
                            // mimeType 11, the type showChatNotification labels with
                            // LN_CHAT_ATTACH_PHOTO, goes to contentDirectory, which
                            // deleteExpiredContents clears after 30 days; every other type goes to
                            // downloadDirectory.
                            String downloadPath = (mimeType == 11) ? AppConfig.contentDirectory : AppConfig.downloadDirectory;
                            AppUtils.saveBytesToFile(responseBody, downloadPath, fileUUID);

                            if ((chatCallback != null && chatCallback.getUserCallNumber().equals(userCallNumber))) {
                                chatCallback.onFileReceived(userCallNumber, fileUUID, mimeType);
                            } else {
                                if (!(chatCallback != null && chatCallback.getUserCallNumber().equals(userCallNumber))) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showChatNotification(MainActivity.this, fileUUID, mimeType, userCallNumber, isDelayed);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(i, headers, responseBody, error);
                            // A 404 from the map-based download falls back to downloadFile by UUID
                            // alone, and the fallback repeats the same name check, save and
                            // delivery. Other failures only reach the base handler.
                            if (i == 404) {
                                FileTransferClient.getInstance().downloadFile(map.get("fileUUID"), new ResponseHandler(MainActivity.this) {
                                    @Override
                                    public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                                        String userCallNumber = map.get("userCallNumber");
                                        String fileUUID = map.get("fileUUID");
                                        if (fileUUID != null && !isPlainFileName(fileUUID)) {
                                            return;
                                        }
                                        boolean isDelayed = map.get("isDelayed").equals("true");
                                        int mimeType = Integer.parseInt(map.get("mimeType"));
                                        String downloadPath = (mimeType == 11) ? AppConfig.contentDirectory : AppConfig.downloadDirectory;
                                        AppUtils.saveBytesToFile(responseBody, downloadPath, fileUUID);

                                        if ((chatCallback != null && chatCallback.getUserCallNumber().equals(userCallNumber))) {
                                            chatCallback.onFileReceived(userCallNumber, fileUUID, mimeType);
                                        } else {
                                            if (!(chatCallback != null && chatCallback.getUserCallNumber().equals(userCallNumber))) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showChatNotification(MainActivity.this, fileUUID, mimeType, userCallNumber, isDelayed);
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                                        super.onFailure(i, headers, responseBody, error);
                                    }
                                });
                            }
                        }
                    });
                }
                break;
                case 1004: {
                    // Refreshes the sender's row in the chat tab; showChatNotification and
                    // downloadProfileImageForChat post this code after a message has been handled.
                    final String cn = msg.obj.toString();
                    if (cn != null) {
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("userCallNumber", cn);

                        dispatchToFragment(12, AppEvent.REFRESH, data);
                    }
                }
                break;
                case 1005: {
                    // Shows server-provided HTML from obj in a NoticeDialog.
                    final String noticeHtml = msg.obj.toString();
                    if (noticeHtml != null) {
                        NoticeDialog noticeDialog = new NoticeDialog(MainActivity.this);
                        noticeDialog.html = noticeHtml;
                        noticeDialog.show();
                    }
                }
                break;
            }
        }
    };

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * An open chat registers its callback here so that its user's messages and files reach it;
     * the 2021/2022 results clear it again.
     */
    public static void setChatCallback(ChatCallback callback) {
        chatCallback = callback;
    }

    /**
     * Called by IntroduseActivity after the server removed the account and AutoLogin was turned
     * off: every screen of the task closes and the login screen opens.
     */
    public final void onMemberLeft() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The five tab handlers each highlight the tapped view and move the pager: user list 0, chat
     * list 1, history 2, call pager 3, settings 4. dispatchToFragment's codes 11 to 15 address the
     * same positions.
     */
    public static void onUserListTabClick(MainActivity context, View v) {
        context.highlightTab(v.getId());
        context.viewPager.setCurrentItem(0);
    }

    public static void onChatListTabClick(MainActivity context, View v) {
        context.highlightTab(v.getId());
        context.viewPager.setCurrentItem(1);
    }

    public static void onHistoryTabClick(MainActivity context, View v) {
        context.highlightTab(v.getId());
        context.viewPager.setCurrentItem(2);
    }

    public static void onCallPagerTabClick(MainActivity context, View v) {
        context.highlightTab(v.getId());
        context.viewPager.setCurrentItem(3);
    }

    public static void onSettingTabClick(MainActivity context, View v) {
        context.highlightTab(v.getId());
        context.viewPager.setCurrentItem(4);
    }

    /**
     * Used when a call screen is already open. The new caller is cached under
     * CASH_KEY_CHANGE_DIRECT_CALL and the open screen is asked to switch; its later result 2001
     * makes onActivityResult open the cached call through launchDirectCallActivity.
     */
    public static void switchDirectCall(MainActivity context, String userCallNumber, String roomId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("userCallNumber", userCallNumber);
        map.put("roomId", roomId);
        CacheManager.getInstance().put(CashKey.CASH_KEY_CHANGE_DIRECT_CALL, map);

        if (context.directCallListener != null) {
            context.directCallListener.switchCall();
        }
    }

    /**
     * Used while a match is active: the call tab gets CHANGE_CALL first, then
     * launchDirectCallActivity opens the caller it reads back from the map stored just above.
     */
    public static void startDirectCall(MainActivity context, String userCallNumber, String roomId) {
        context.dispatchToFragment(14, AppEvent.CHANGE_CALL, null);

        HashMap<String, Object> map = new HashMap<>();
        map.put("userCallNumber", userCallNumber);
        map.put("roomId", roomId);
        CacheManager.getInstance().put(CashKey.CASH_KEY_CHANGE_DIRECT_CALL, map);

        context.launchDirectCallActivity();
    }

    static void doNothing() {

    }

    /**
     * Accepts only a single path element: photo.jpg passes, while a/b, a\b, . and .. fail. The
     * File.getName comparison also rejects any name the platform would split into a parent and a
     * last part.
     */
    private static boolean isPlainFileName(String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && new File(name).getName().equals(name);
    }

    public static void reset() {

    }

    // Shows the chat notification on the UI thread.
    static void postChatNotification(final MainActivity context, final String callNumber, final String msg, final int msgType, final boolean isDelay) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showChatNotification(context, msg, msgType, callNumber, isDelay);
            }
        });
    }

    /**
     * Fetches the sender's profile image and stores it only when checkUserInTable returns -25535
     * for UserImgTable. The notification is shown only when no match is active and no call screen
     * is open; otherwise the chat tab is refreshed through code 1004. A failed request takes the
     * same decision, so the message still surfaces without a picture.
     */
    static void downloadProfileImageForChat(final MainActivity context, final String callNumber, final String msg, final boolean isDelay) {
        String s = "userProfileImgDownload , " + callNumber;
        DebugLog.logError();
        ApiClient.getInstance().getProfileImage(callNumber, new ResponseHandler(context) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    DebugLog.logError();
                    if (AppDatabase.getInstance().checkUserInTable("UserImgTable", callNumber) == -25535) {
                        AppDatabase.getInstance().insertUserProfileImg(callNumber, responseBody);
                    }
                    if (!((CallPagerFragment) context.tabAdapter.getItem(3)).isMatchActive && context.directCallListener == null) {
                        postChatNotification(context, callNumber, msg, 10, isDelay);
                    } else {
                        Message update = new Message();
                        update.what = 1004;
                        update.obj = callNumber;
                        context.messageHandler.sendMessage(update);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (!((CallPagerFragment) context.tabAdapter.getItem(3)).isMatchActive && context.directCallListener == null) {
                    postChatNotification(context, callNumber, msg, 10, isDelay);
                    return;
                }
                Message update = new Message();
                update.what = 1004;
                update.obj = callNumber;
                context.messageHandler.sendMessage(update);
            }
        });
    }

    /**
     * Shown when a request arrives while a call screen is open: confirming hands the caller to
     * switchDirectCall, cancel just closes the dialog. It cannot be dismissed without a button.
     */
    static void showCallDisconnectDialog(final MainActivity context, String title, final String userCallNumber, final String roomId) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.switchDirectCall(context, userCallNumber, roomId);
            }
        });
        builder.setNegativeButton(context.getString(R.string.LN_CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The open call continues unchanged and the caller receives nothing from this
                // side.
                MainActivity.doNothing();
            }
        });
        builder.setMessage(context.getString(R.string.LN_CALL_DISCON_N_CALL));
        builder.setTitle(title);
        builder.create().show();
    }

    /**
     * Shown when a request arrives during an active match: confirming leaves the match through
     * startDirectCall, cancel sends a rejection.
     */
    static void showCallDisconnectConfirm(final MainActivity context, String title, final String userCallNumber, final String roomId) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.startDirectCall(context, userCallNumber, roomId);
            }
        });
        builder.setNegativeButton(context.getString(R.string.LN_CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rejects the incoming direct call in the caller's language.
                UserInfo info = AppDatabase.getInstance().getUser(userCallNumber);
                // The rejection is sent only when the caller has a local row, and its text comes
                // from resources for the caller's stored language code rather than the device
                // locale.
                if (info != null) {
                    XmppManager.getInstance().sendDirectMessage(userCallNumber,
                            AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_REJECT.ordinal(), roomId,
                            AppUtils.localizedResources(context, new Locale(info.getLanguageCode()))
                                    .getString(R.string.LN_FRIEND_DIRECTCALL_REJECT));
                }
            }
        });
        builder.setMessage(context.getString(R.string.LN_CALL_DISCON_N_CALL));
        builder.setTitle(title);
        builder.create().show();
    }

    /**
     * Drops reported users whose stored yyyy-MM-dd HH:mm:ss date makes AppUtils.daysBetween return
     * more than 7; a result of 8 removes the entry, 7 keeps it. A missing map leaves the cache
     * untouched.
     */
    static void pruneReportUserList() {
        HashMap<String, String> reportedUserList = (HashMap<String, String>) CacheManager.getInstance().get(CashKey.CASH_KEY_REPORT_USER_LIST);
        ArrayList<String> removeList = new ArrayList<>();

        if (reportedUserList != null) {
            for (Object key : reportedUserList.keySet()) {
                String k = key.toString();
                String beginDate = reportedUserList.get(k);

                String pattern = "yyyy-MM-dd HH:mm:ss";
                long daysBetween = AppUtils.daysBetween(pattern, beginDate);
                if (daysBetween > 7) {
                    removeList.add(k);
                }
            }

            // Keys are removed only after the loop, because removing from a HashMap while
            // iterating its keySet throws ConcurrentModificationException.
            if (!removeList.isEmpty()) {
                for (String t : removeList) {
                    if (reportedUserList.containsKey(t)) {
                        reportedUserList.remove(t);
                    }
                }
            }
            // The map is put back even when nothing was removed.
            CacheManager.getInstance().put(CashKey.CASH_KEY_REPORT_USER_LIST, reportedUserList);
        }
    }

    /**
     * Walks contentDirectory once: each file's last-modified time is formatted in the pattern
     * daysBetween parses, and files with a result above 30 are deleted. A missing or empty folder
     * does nothing, and an error on one file is caught so the remaining files are still checked.
     */
    private static void deleteExpiredContents() {
        File rootDirectory = new File(AppConfig.contentDirectory);

        if (rootDirectory.exists()) {
            String[] contents = rootDirectory.list();

            if (contents != null && contents.length > 0) {
                for (String path : contents) {
                    try {
                        File target = new File(AppConfig.contentDirectory + File.separator + path);
                        if (target.exists()) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String currentDate = sdf.format(new Date(target.lastModified()));

                            long diffDate = AppUtils.daysBetween("yyyy-MM-dd HH:mm:ss", currentDate);

                            String s = "checkExpiredContents, path : " + path + " , diffDate : " + diffDate;
                            DebugLog.logError();

                            if (diffDate > 30) {
                                target.delete();

                                DebugLog.logError();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A toast appears only when the app-wide ignore preference is off, the friend's alarm is true
     * and the message is not delayed. The chat tab refresh at the end through code 1004 happens in
     * every case, so the list stays current even when nothing is shown.
     */
    public static void showChatNotification(MainActivity context, String msg, int msgType, String callNumber, boolean isDelay) {
        //설정화면에서 친구별 알림설정을 비활성화 해 놓은 경우(앱 전체 알림을 비활성화) toast 창을 표시하지 않는다.
        boolean isAlarm = AppUtils.getSharedPrefBooleanOr(context.getString(R.string.pref_all_ignore_alarm), false);

        if (!isAlarm) {
            if (msgType == 10) {
                if (msg.contains("\u11a0")) {
                    msg = msg.substring(msg.lastIndexOf("\u11a0") + 1, msg.length());
                }
            } else if (msgType == 14) {
                // Type 14 shows a fixed word instead of the file id and type 11 shows the photo
                // label; any other type keeps the text as given.
                msg = "파일";
            } else if (msgType == 11) {
                msg = context.getString(R.string.LN_CHAT_ATTACH_PHOTO);
            }

            FriendItem friend = AppDatabase.getInstance().getFriendWithUser(callNumber);
            // getFriendWithUser must return a friend for callNumber; any alarm value other than
            // true gets no toast.
            if (friend.getAlarm().equals("true") && !isDelay) {
                String gender = friend.getFriendUser().getGenderCode();
                //설정화면에서 친구별 알림설정을 비활성화 해 놓은 경우 toast 창을 표시하지 않는다.
                // Get the layout inflater
                LayoutInflater inflater = context.getLayoutInflater();
                // The custom layout is inflated with chat_container as parent, then filled with
                // the sender's name from the local user row and the trimmed message.
                View layout = inflater.inflate(R.layout.custom_chat_toast, (ViewGroup) context.findViewById(R.id.chat_container));
                TextView customNameView = (TextView) layout.findViewById(R.id.chat_name);
                UserInfo user = AppDatabase.getInstance().getUser(callNumber);

                customNameView.setText(user.getUserName());

                TextView textView = (TextView) layout.findViewById(R.id.chat_msg);
                String temp = msg;
                if (temp.contains("\u11a0")) {
                    temp = temp.substring(temp.lastIndexOf("\u11a0"), temp.length());
                }
                textView.setText(temp);
                // 40 dp below the top edge; the view is replaced on each call because the Toast
                // object is shared between notifications.
                context.toast.setGravity(Gravity.TOP, 0, context.dpToPx(40));
                context.toast.setDuration(500);
                context.toast.setView(layout);

                final byte[] profileImgBytes = AppDatabase.getInstance().getProfileImg(callNumber);
                final RadiusImageView ico = (RadiusImageView) layout.findViewById(R.id.chat_user_img);
                // With a stored image the toast is shown only after Glide delivers the drawable,
                // so the picture is in place when it appears. Without an image, or while the
                // activity is finishing, a default picture is used and the toast shows at once.
                if (profileImgBytes != null && !context.isFinishing()) {
                    Glide.with(context)
                            .load(profileImgBytes)
                            .dontAnimate()
                            .into(new ViewTarget<RadiusImageView, GlideDrawable>(ico) {
                                @Override
                                public void onResourceReady(GlideDrawable obj, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                    GlideDrawable drawable = (GlideDrawable) obj;
                                    ((RadiusImageView) view).setImageDrawable(drawable);
                                    context.toast.show();
                                }
                            });
                } else {
                    // Any gender code other than F gets the man image.
                    ico.setImageResource((gender.equals("F") ? R.drawable.img_profile_woman : R.drawable.img_profile_man));
                    context.toast.show();
                }
            }
        }
        Message update = new Message();
        update.what = 1004;
        update.obj = callNumber;
        context.messageHandler.sendMessage(update);
    }

    /**
     * Opens the caller cached under CASH_KEY_CHANGE_DIRECT_CALL at most once: the entry is cleared
     * before launching. The launch goes through code 1001 after 500 ms like an incoming request,
     * so the cancel check on DirectCallStartTime applies to it too.
     */
    private void launchDirectCallActivity() {
        HashMap<String, String> map = (HashMap<String, String>) CacheManager.getInstance().get(CashKey.CASH_KEY_CHANGE_DIRECT_CALL);
        // DirectCallActivity.rejectCall also ends with 2001 (a ringing phone call), when no
        // switched call waits; a waiting call is opened once.
        if (map == null) {
            return;
        }
        CacheManager.getInstance().put(CashKey.CASH_KEY_CHANGE_DIRECT_CALL, null);

        Intent intent = new Intent(MainActivity.this, DirectCallActivity.class);
        intent.putExtra("type", "Reciever");
        intent.putExtra("userCallNumber", map.get("userCallNumber"));
        intent.putExtra("roomId", map.get("roomId"));
        CacheManager.getInstance().put("DirectCallStartTime", System.currentTimeMillis());

        Message m = new Message();
        m.what = 1001;
        m.obj = intent;
        messageHandler.sendMessageDelayed(m, 500);
    }

    /**
     * Copies the eight bundled emoticon files into the CONTENT folder under
     * FilterAssets.emoticonDir, naming each by its resource entry name plus .webp, so R.raw.ec1
     * becomes ec1.webp. A failed copy is logged and the loop goes on to the next file.
     */
    private void restoreEmoticonFiles() {
        int[] fileRefs = new int[]{
                R.raw.ec1,
                R.raw.ec2,
                R.raw.ec3,
                R.raw.ec4,
                R.raw.ec5,
                R.raw.ec6,
                R.raw.ec7,
                R.raw.ec8
        };

        String dirPath = FilterAssets.emoticonDir + File.separator + "CONTENT";

        for (int rf : fileRefs) {
            InputStream is = getResources().openRawResource(rf);
            String fileName = getResources().getResourceEntryName(rf) + ".webp";
            String s1 = "restore filename : " + fileName;
            DebugLog.logInfo();
            try {
                AppUtils.saveStreamToFile(is, dirPath, fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String s = "restoreEmoticonFile : " + dirPath + ".." + fileName;
            DebugLog.logInfo();
        }
    }

    /**
     * The same copy for the thumbnails, into THUMBNAIL with .png names such as ec1_t.png; onCreate
     * runs this before restoreEmoticonFiles whenever the emoticon sync is due.
     */
    private void restoreEmoticonThumbnails() {
        int[] fileRefs = new int[]{
                R.raw.ec1_t,
                R.raw.ec2_t,
                R.raw.ec3_t,
                R.raw.ec4_t,
                R.raw.ec5_t,
                R.raw.ec6_t,
                R.raw.ec7_t,
                R.raw.ec8_t
        };

        String dirPath = FilterAssets.emoticonDir + File.separator + "THUMBNAIL";

        for (int rf : fileRefs) {
            InputStream is = getResources().openRawResource(rf);
            String fileName = getResources().getResourceEntryName(rf) + ".png";
            String s1 = "restore Thumbname : " + fileName;
            DebugLog.logInfo();
            try {
                AppUtils.saveStreamToFile(is, dirPath, fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String s = "restoreEmoticonThumb : " + dirPath + ".." + fileName;
            DebugLog.logInfo();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the layout gives the tab bar's space to the rest of the
     * screen while hidden.
     */
    public final void setCustomTabLayoutVisible(boolean visible) {
        findViewById(R.id.include_custom_tab_layout).setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    /**
     * Changes only the five tab buttons together; the pager and its page listener are left as they
     * are.
     */
    public final void setTabsClickable(boolean clickable) {
        findViewById(R.id.main_tab_userlist).setClickable(clickable);
        findViewById(R.id.main_tab_chatlist).setClickable(clickable);
        findViewById(R.id.main_tab_historylist).setClickable(clickable);
        findViewById(R.id.main_tab_callpager).setClickable(clickable);
        findViewById(R.id.main_tab_setting).setClickable(clickable);
    }

    /**
     * Clears all five tabs first so exactly one stays selected; resId must be a view in this
     * layout, or findViewById returns null and the last line throws.
     */
    public final void highlightTab(int resId) {
        findViewById(R.id.main_tab_userlist).setSelected(false);
        findViewById(R.id.main_tab_chatlist).setSelected(false);
        findViewById(R.id.main_tab_historylist).setSelected(false);
        findViewById(R.id.main_tab_callpager).setSelected(false);
        findViewById(R.id.main_tab_setting).setSelected(false);

        findViewById(resId).setSelected(true);
    }

    /**
     * Synchronized so calls from different threads set text and visibility as one step. Negative
     * counts clamp to 0 and 0 hides the badge: -2 shows nothing, 3 shows 3.
     */
    public final synchronized void setChatBadgeCount(int count) {
        if (count < 0) {
            count = 0;
        }

        TextView countIcon = (TextView) findViewById(R.id.main_tab_chatlist_badge);
        countIcon.setText("" + count);
        if (count == 0) {
            countIcon.setVisibility(View.GONE);
        } else {
            countIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps tab codes 11 to 15 onto pager positions 0 to 4, so 14 reaches the CallPagerFragment at
     * 3, and hands the event to that fragment's handleEvent; any other code is ignored. Every
     * fragment the adapter creates must implement TabEventListener, or the cast throws
     * ClassCastException.
     */
    public final void dispatchToFragment(int tabType, AppEvent event, HashMap<String, Object> data) {
        TabEventListener delegator = null;
        switch (tabType) {
            case 11:
                delegator = (TabEventListener) tabAdapter.getItem(0);
                break;
            case 12:
                delegator = (TabEventListener) tabAdapter.getItem(1);
                break;
            case 13:
                delegator = (TabEventListener) tabAdapter.getItem(2);
                break;
            case 14:
                delegator = (TabEventListener) tabAdapter.getItem(3);
                break;
            case 15:
                delegator = (TabEventListener) tabAdapter.getItem(4);
                break;
            default:
                break;
        }
        if (delegator != null) {
            delegator.handleEvent(event, data);
        }
    }

    /**
     * Has no null check, so it may only run after onCreate has set xmppManager; the receiver and
     * onResume check before calling it.
     */
    public final void connectXmpp() {
        DebugLog.logError();

        xmppManager.connectAsync();
    }

    public final void disconnectXmpp() {
        DebugLog.logError();

        if (xmppManager != null) {
            xmppManager.disconnectAsync();
        }
    }

    /**
     * Unlike onMemberLeft the task is not cleared; only this activity finishes once the login
     * screen starts.
     */
    public final void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public final void onInitialized() {
        DebugLog.logDebug();
        super.onInitialized();

        // Writes the report map as JSON to shared preferences so it outlasts the cache; nothing is
        // written when the cache holds no map. onDestroy calls this during teardown.
        HashMap<String, String> reportedUserList = (HashMap<String, String>) CacheManager.getInstance().get(CashKey.CASH_KEY_REPORT_USER_LIST);
        if (reportedUserList != null) {
            String jsonStr = new Gson().toJson(reportedUserList);
            AppUtils.putSharedString(getString(R.string.pref_report_user_list), jsonStr);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String s = "main onactivity Result : " + requestCode + " , " + resultCode;
        DebugLog.logDebug();

        // Request 2000 is the direct call screen launched by code 1001; 2030 and 2040 forward
        // token and profile results to the call tab; any other request is sorted by result code
        // from a chat screen.
        switch (requestCode) {
            case 2000:
                // Result 2001 tries launchDirectCallActivity, which opens a waiting call or does
                // nothing; any other result tells the call tab the call ended.
                if (resultCode == 2001) {
                    launchDirectCallActivity();
                    return;
                }
                dispatchToFragment(14, AppEvent.DIRECTCALL_DISCONNECT, null);
                break;
            case 2030:
                if (resultCode == 2031) {
                    dispatchToFragment(14, AppEvent.UPDATE_TOKEN, null);
                }
                break;
            case 2040:
                dispatchToFragment(14, AppEvent.PROFILE_CLOSED, null);
                break;
            default:
                switch (resultCode) {
                    // Result 2021 closes a chat: the callback is dropped so later messages notify,
                    // and the conversation is deleted only when isEmpty is set. data must not be
                    // null for results 2021 and 2022.
                    case 2021: {
                        String callNumber = data.getStringExtra("userCallNumber");
                        boolean isEmpty = data.getBooleanExtra("isEmpty", false);
                        DebugLog.logDebug();
                        chatCallback = null;
                        HashMap<String, Object> restoreMap = new HashMap<>();
                        restoreMap.put("userCallNumber", callNumber);

                        if (isEmpty) {
                            AppDatabase.getInstance().deleteLastChat(callNumber);
                            AppDatabase.getInstance().deleteChats(callNumber);
                            dispatchToFragment(12, AppEvent.REMOVE_CHAT, restoreMap);
                        }
                        dispatchToFragment(12, AppEvent.REFRESH, null);
                    }
                    break;
                    // Result 2022 always deletes the conversation and removes it from the chat
                    // tab, without the extra refresh 2021 sends.
                    case 2022: {
                        String callNumber = data.getStringExtra("userCallNumber");
                        DebugLog.logDebug();
                        chatCallback = null;
                        HashMap<String, Object> restoreMap = new HashMap<>();
                        restoreMap.put("userCallNumber", callNumber);

                        AppDatabase.getInstance().deleteLastChat(callNumber);
                        AppDatabase.getInstance().deleteChats(callNumber);
                        dispatchToFragment(12, AppEvent.REMOVE_CHAT, restoreMap);
                    }
                    break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        instance = this;
        // Without a database nothing else is set up: the user is asked to retry and every activity
        // with this affinity finishes.
        if (AppDatabase.getInstance() == null) {
            if (getApplicationContext() != null) {
                AppUtils.showToastFromResource(getApplicationContext(), R.string.LN_RETRY);
            }
            finishAffinity();
        } else {
            // currentUser is loaded first because the language check below and the like-it updates
            // read it.
            AppConfig.currentUser = AppDatabase.getInstance().getUser(AppConfig.userName);
            try {
                // When the stored language differs from the device setting, the server is updated
                // and, only on success, the local row. Any exception here, including a missing
                // current user, is printed and startup continues.
                String languageCode = AppConfig.currentUser.getLanguageCode();
                if (!languageCode.equals(AppConfig.languageCode)) {
                    DebugLog.logError();
                    final RequestParams userParams = new RequestParams();
                    userParams.put("languageCode", AppConfig.languageCode);
                    ApiClient.getInstance().updateUser(userParams, new ResponseHandler(this) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            AppConfig.currentUser.setLanguageCode(AppConfig.languageCode);
                            AppDatabase.getInstance().updateUser(AppConfig.userName, AppConfig.currentUser);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            tabAdapter = new FragmentTabAdapter(getSupportFragmentManager());

            viewPager = (CustomViewPager) findViewById(R.id.container);
            // A limit of 5 with 5 pages keeps every fragment created and attached, so the
            // adapter's weak references stay valid for the handler's getItem lookups.
            viewPager.setOffscreenPageLimit(5);
            viewPager.setSwipeablePage(8);
            viewPager.setAdapter(tabAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                int lastPosition = 0;

                // Resumes the page just selected and pauses the previous one, starting from
                // position 0; positions 3 and 4 get the dark status bar colour, the others the
                // primary colour.
                @Override
                public void onPageSelected(int position) {
                    ((TabEventListener) tabAdapter.getItem(position)).resumeChat();
                    ((TabEventListener) tabAdapter.getItem(lastPosition)).pauseChat();

                    lastPosition = position;

                    if (position > 2) {
                        setStatusBarColor(MainActivity.this.getResources().getColor(R.color.colorPrimaryDark));
                    } else {
                        setStatusBarColor(MainActivity.this.getResources().getColor(R.color.colorPrimary));
                    }
                }
            });
            viewPager.setOnTouchListener(null);

            findViewById(R.id.main_tab_userlist).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.onUserListTabClick(MainActivity.this, v);
                }
            });
            findViewById(R.id.main_tab_chatlist).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.onChatListTabClick(MainActivity.this, v);
                }
            });
            findViewById(R.id.main_tab_historylist).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.onHistoryTabClick(MainActivity.this, v);
                }
            });
            findViewById(R.id.main_tab_callpager).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.onCallPagerTabClick(MainActivity.this, v);
                }
            });
            findViewById(R.id.main_tab_setting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.onSettingTabClick(MainActivity.this, v);
                }
            });

            // Startup shows the call pager tab; onPageSelected sets its own status bar colours on
            // each later page change.
            highlightTab(R.id.main_tab_callpager);
            setStatusBarColor(Color.parseColor("#3e3f41"));
            viewPager.setCurrentItem(3);

            // Built on the application context with no view; showChatNotification sets the view
            // before every show.
            toast = new Toast(getApplicationContext());
            // The app is open: the launcher badge that pushes count up (GcmIntentService) starts again at 0.
            AppUtils.putSharedInt(getString(R.string.pref_launcher_bagde_counter), 0);
            AppUtils.updateBadgeCount(this, 0);
            // Posted so the report list is pruned after onCreate returns rather than during it.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    pruneReportUserList();
                }
            });
            try {
                // downloadDirectory with .share appended; every file in it is deleted on each
                // start, and a missing folder or a listing failure is caught.
                String filePath = AppConfig.downloadDirectory + ".share";
                File shareDir = new File(filePath);
                if (shareDir.exists()) {

                    File files[] = shareDir.listFiles();
                    for (File f : files) {
                        boolean result = f.delete();
                        String s = f.getName() + " file delete " + (result ? "Success" : "failed");
                        DebugLog.logDebug();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The stored login email is required: a missing value stops onCreate with
            // NullPointerException. It must also contain @, because the part before its last @
            // becomes the XMPP password, so user@host gives user.
            String loginEmail = AppUtils.getSharedPrefString("loginEmail");

            if (loginEmail == null) {
                throw new NullPointerException();
            }
            String userId = AppConfig.userName;
            String pwd = loginEmail.substring(0, loginEmail.lastIndexOf("@"));

            DebugLog.logVerbose();

            AppConfig.fileServerUrl = pwd;

            // The singleton is wired in a fixed order: listener and credentials, then the
            // connection from this configuration, then its listeners, file transfer and roster,
            // each needing the connection built before it, and only then connectXmpp.
            xmppManager = XmppManager.getInstance();
            xmppManager.listener = xmppListener;
            xmppManager.username = userId;
            xmppManager.password = pwd;
            DebugLog.logVerbose();

            XMPPTCPConnectionConfiguration.Builder configBuilder = XMPPTCPConnectionConfiguration.builder();
            configBuilder.setUsernameAndPassword(xmppManager.username, xmppManager.password);
            configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            configBuilder.setResource("argo");
            configBuilder.setServiceName("argo");
            configBuilder.setHost(AppConfig.chatHost);
            configBuilder.setPort(Integer.parseInt(AppConfig.xmppPort));
            configBuilder.setDebuggerEnabled(true);
            xmppManager.connectionListener = xmppManager.new ConnectionStateListener();
            xmppManager.messageListener = xmppManager.new MessageListener();
            xmppManager.rosterListener = xmppManager.new RosterChangeListener();
            xmppManager.connection = new XMPPTCPConnection(configBuilder.build());
            xmppManager.connection.addConnectionListener(xmppManager.connectionListener);
            // A null filter lets the message listener receive every incoming stanza.
            xmppManager.connection.addAsyncStanzaListener(xmppManager.messageListener, null);
            xmppManager.connection.setUseStreamManagement(true);
            // FromMode.USER makes outgoing stanzas carry the user's own address.
            xmppManager.connection.setFromMode(XMPPConnection.FromMode.USER);
            xmppManager.fileTransferManager = FileTransferManager.getInstanceFor(xmppManager.connection);
            xmppManager.roster = Roster.getInstanceFor(xmppManager.connection);
            xmppManager.roster.addRosterListener(xmppManager.rosterListener);
            FileTransferNegotiator.getInstanceFor(xmppManager.connection);
            // false lets file transfers negotiate methods other than in-band bytestreams.
            FileTransferNegotiator.IBB_ONLY = false;
            connectXmpp();


            // Registered only after xmppManager is set, because the receiver reconnects through
            // it.
            IntentFilter networkFilter = new IntentFilter();
            networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(networkReceiver, networkFilter);

            TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            PhoneStateListener callStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    if (state == TelephonyManager.CALL_STATE_IDLE) {
                        //기본상태
                        DebugLog.logDebug();
                    } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                        //전화울림
                        DebugLog.logDebug();
                    } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        //통화중
                        DebugLog.logDebug();
                        // Going off-hook in a phone call tells the call tab; idle and ringing are
                        // only logged.
                        dispatchToFragment(14, AppEvent.TELEPHONY_CALL, null);
                    }
                }
            };
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            try {
                deleteExpiredContents();

                FilterAssets.getInstance();
                boolean isDirEmpty = FilterAssets.isThumbnailDirEmpty("EMOTICON");

                String key = AppDatabase.getInstance().getSyncDate(AppDatabase.SyncKey.ITEM_EMOTICON.name());

                String s = "downloadItemThumbnail, ITEM_EMOTICON " + isDirEmpty;
                DebugLog.logInfo();
                // Emoticons are fetched and the bundled copies restored when the stored sync key
                // is missing, differs from AppDatabase.itemEmoticonSyncKey, or the thumbnail
                // folder is empty.
                if (key == null || !key.equals(AppDatabase.itemEmoticonSyncKey) || isDirEmpty) {
                    ApiClient.getInstance().activateItem("EMOTICON", new ResponseHandler(MainActivity.this) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                String jsonStr = new String(responseBody);
                                JSONArray jsonArray = new JSONArray(jsonStr);
                                String syncType = "EMOTICON";
                                String s = "lookupItemList" + syncType + " : " + jsonArray.toString();
                                // Each item is inserted, or updated when a row with the same type
                                // and itemId exists, in its own transaction.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    FilterItemElement filterItem = AppUtils.fromJson(jsonObject
                                            , FilterItemElement.class);
                                    String itemId = filterItem.getItemId();
                                    boolean exists = AppDatabase.getInstance().getReadableDatabase()
                                            .rawQuery("SELECT * FROM FilterItemTable WHERE type = ? AND itemId = ?;",
                                                    new String[]{syncType, itemId}).moveToNext();
                                    DebugLog.logError();
                                    SQLiteDatabase writableDatabase = AppDatabase.getInstance().getWritableDatabase();
                                    try {
                                        writableDatabase.beginTransaction();
                                        ContentValues values = new ContentValues();
                                        values.put("itemId", filterItem.getItemId());
                                        values.put("title", filterItem.getTitle());
                                        values.put("type", syncType);
                                        if (!exists) {
                                            writableDatabase.insert("FilterItemTable", null, values);
                                        } else {
                                            writableDatabase.updateWithOnConflict("FilterItemTable", values, "itemId = ? AND type = ?",
                                                    new String[]{filterItem.getItemId(), syncType}, SQLiteDatabase.CONFLICT_REPLACE);
                                        }
                                        writableDatabase.setTransactionSuccessful();
                                    } catch (SQLException e) {
                                        writableDatabase.setTransactionSuccessful();
                                    } finally {
                                        writableDatabase.endTransaction();
                                    }
                                }
                                // syncType is fixed to EMOTICON, so only the ITEM_EMOTICON sync
                                // date is written. It is written after all items, so an exception
                                // part-way skips it and the next start syncs again.
                                switch (syncType) {
                                    case "TIME_STICKER": {
                                        String syncKey = AppDatabase.SyncKey.ITEM_TIME_STICKER.name();
                                        AppDatabase.getInstance().updateSyncDate(syncKey);
                                    }
                                    break;
                                    case "STICKER":
                                        String syncKey = AppDatabase.SyncKey.ITEM_STICKER.name();
                                        AppDatabase.getInstance().updateSyncDate(syncKey);
                                        break;
                                    case "EMOTICON":
                                        syncKey = AppDatabase.SyncKey.ITEM_EMOTICON.name();
                                        AppDatabase.getInstance().updateSyncDate(syncKey);
                                        break;
                                    case "OVERLAY":
                                        syncKey = AppDatabase.SyncKey.ITEM_OVERLAY.name();
                                        AppDatabase.getInstance().updateSyncDate(syncKey);
                                        break;
                                    default:
                                        throw new NullPointerException();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                        }
                    });

                    // The bundled files are restored right after the request is sent, without
                    // waiting for its result.
                    restoreEmoticonThumbnails();
                    restoreEmoticonFiles();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String currentDate = sdf.format(Calendar.getInstance().getTime());
            String ignoreNoticeDate = AppUtils.getSharedPrefString(getString(R.string.pref_ignore_notice_date));

            String logMsg2 = "noticeIgnoreDate is " + ((ignoreNoticeDate == null) ? "null" : ignoreNoticeDate);
            // Opens an app-use record; its uuid is cached for the exit record sent on the home key
            // or in onDestroy.
            sendAppUseHistory(false);
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug();
        // The exit record carries the cached uuid, pairing it with the last start record.
        sendAppUseHistory(true);
        super.onDestroy();

        instance = null;
        // Static callers see no screen and no current user from here on.
        AppConfig.currentUser = null;
        try {
            if (networkReceiver != null) {
                this.unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //MainActivity 가 종료될때 XMPP 에도 연결을 끊어준다.
        disconnectXmpp();
        // Persists the report list after the link is dropped; ViewUtils.recycleViews then walks
        // the window's views.
        onInitialized();

        ViewUtils.recycleViews(getWindow().getDecorView());
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();

        DebugLog.logDebug();
    }

    @Override
    public void onResume() {
        super.onResume();
        String s = "onResume : " + homePressed;
        DebugLog.logDebug();
        //로직 - 홈키를 눌렀다가 앱으로 돌아왔을때
        if (homePressed) {
            // Coming back after the home key sends a new start record and reconnects XMPP when the
            // link is down.
            homePressed = false;
            sendAppUseHistory(false);
            if (xmppManager != null && !xmppManager.isConnected()) {
                connectXmpp();
            }
        }
        DebugLog.logError();
        // On every resume, each call number from getFriendsSync starts a chain: download the
        // profile image, insert it when checkUserInTable returns -25535 or update it when it
        // returns 25535, then syncFriend, then REFRESH_PROFILE to the user list and chat tabs.
        // Each step starts only after the previous request succeeds.
        ApiClient.getInstance().getFriendsSync(new ResponseHandler(MainActivity.this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    try {
                        String jsonStr = new String(responseBody);
                        JSONArray jsonArray = new JSONArray(jsonStr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String userCallNumber = jsonArray.getString(i);

                            String s = "userProfileImgDownload , " + userCallNumber;
                            DebugLog.logError();

                            ApiClient.getInstance().getProfileImage(userCallNumber, new ResponseHandler(MainActivity.this) {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    if (responseBody != null) {
                                        DebugLog.logError();
                                        int result = AppDatabase.getInstance().checkUserInTable("UserImgTable", userCallNumber);
                                        if(result == -25535) {
                                            AppDatabase.getInstance().insertUserProfileImg(userCallNumber, responseBody);
                                        }else if(result == 25535) {
                                            AppDatabase.getInstance().updateUserProfileImg(userCallNumber, responseBody);
                                        }

                                        DebugLog.logError();
                                        ApiClient.getInstance().syncFriend(userCallNumber, new ResponseHandler(MainActivity.this) {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                HashMap<String, Object> map = new HashMap<>();
                                                map.put("userCallNumber", userCallNumber);
                                                MainActivity.this.dispatchToFragment(11, AppEvent.REFRESH_PROFILE, map);
                                                MainActivity.this.dispatchToFragment(12, AppEvent.REFRESH_PROFILE, map);
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                super.onFailure(statusCode, headers, responseBody, error);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    super.onFailure(statusCode, headers, responseBody, error);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * useType is true for a start and false for an exit. An exit also sends the uuid cached from
     * an earlier response, and each response's uuid replaces the cached one.
     */
    private void sendAppUseHistory(boolean exit) {
        String tem_str = "sendAppUseHistory, " + exit;
        DebugLog.logDebug();

        RequestParams params = new RequestParams();
        params.put("userCallNumber", AppConfig.userName);
        params.put("useType", Boolean.valueOf(!exit));

        if (exit) {
            if(CacheManager.getInstance().containsKey("uuid")) {
                params.put("uuid", (String) CacheManager.getInstance().get("uuid"));
            }
        }

        ApiClient.getInstance().postAppUseHistory(params, new ResponseHandler(MainActivity.this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                String tem_str = "Appuse log : " + json;
                DebugLog.logDebug();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // A response without a uuid field is caught and the previously cached uuid
                    // stays.
                    String uuid = jsonObject.getString("uuid");
                    CacheManager.getInstance().put("uuid", uuid);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Implemented by an open chat and registered through setChatCallback; getUserCallNumber must
     * not return null, since the handler calls equals on it.
     */
    public interface ChatCallback {
        String getUserCallNumber();

        void onChatMessage(String userCallNumber, String message);

        void onFileReceived(String userCallNumber, String uuid, int mimeType);
    }

    /**
     * Builds the five tab fragments on demand and keeps weak references to them by position, so
     * dispatchToFragment and the handler reach the same instances the pager shows.
     */
    public final class FragmentTabAdapter extends FragmentPagerAdapter {
        private final FragmentManager fragmentManager;
        private final SparseArray<WeakReference<Fragment>> fragmentCache;
        private Fragment currentFragment;

        public FragmentTabAdapter(FragmentManager childFragmentManager) {
            super(childFragmentManager);
            fragmentCache = new SparseArray<>();
            fragmentManager = childFragmentManager;
        }

        /**
         * Returns null when the position was never cached or its fragment has been collected.
         */
        private Fragment getCachedFragment(int position) {
            WeakReference<Fragment> fragmentWeakReference = fragmentCache.get(position);
            return fragmentWeakReference == null ? null : fragmentWeakReference.get();
        }

        private void cacheFragment(int position, Fragment frag) {
            // A null fragment, which getItem yields for a position outside 0 to 4, is not cached.
            if (frag == null) {
                /**
                 * 캐시할 프래그먼트가 없음
                 */
            } else {
                fragmentCache.put(position, new WeakReference<>(frag));
            }
        }

        @Override
        public int getCount() {
            return 5;
        }

        /**
         * Returns the cached fragment while it is alive; otherwise it creates the fragment for
         * that position and caches it. A position outside 0 to 4 returns null, and currentFragment
         * is overwritten on every call.
         */
        @Override
        public Fragment getItem(int position) {
            currentFragment = getCachedFragment(position);
            if (currentFragment != null) {
                return currentFragment;
            }

            switch (position) {
                case 0:
                    currentFragment = new UserListFragment();
                    break;

                case 1:
                    currentFragment = new ChatRoomFragment();
                    break;

                case 2:
                    currentFragment = new HistoryFragment();
                    break;

                case 3:
                    currentFragment = new CallPagerFragment();
                    break;

                case 4:
                    currentFragment = new SettingFragment();
                    break;
            }
            cacheFragment(position, currentFragment);

            return currentFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles; the tab bar is a separate layout driven by highlightTab.
            return null;
        }

        /**
         * Saves every cached fragment through the FragmentManager under holder plus its position,
         * so position 3 becomes holder3. An exception, such as from a collected fragment, ends the
         * loop and returns what was saved so far.
         */
        @Override
        public Parcelable saveState() {
            Bundle bundle = new Bundle();
            int cache_size = fragmentCache.size();
            try {
                for (int i = 0; i < cache_size; i++) {
                    int key = fragmentCache.keyAt(i);
                    Fragment frag = getCachedFragment(key);
                    String str = "holder" + key;
                    fragmentManager.putFragment(bundle, str, frag);
                    String s = "saveState : " + key + " , " + str;
                    DebugLog.logWarning();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bundle;
        }

        /**
         * Reads back keys starting with holder: substring(6) skips that six-letter prefix, so
         * holder3 is cached again at position 3. Other keys are only logged, and any exception
         * leaves the cache as it is.
         */
        @Override
        public void restoreState(Parcelable parcelable, ClassLoader loader) {
            try {
                Bundle bundle = (Bundle) parcelable;
                for (String key : bundle.keySet()) {
                    if (key.startsWith("holder")) {
                        int keyIdx = Integer.parseInt(key.substring(6));
                        Fragment fragInstance = fragmentManager.getFragment(bundle, key);

                        cacheFragment(keyIdx, fragInstance);

                        String s = "restoreState1 : " + keyIdx;
                        DebugLog.logWarning();
                    }
                    String s = "restoreState2 : " + key;
                    DebugLog.logWarning();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
