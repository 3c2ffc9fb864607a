/*
 * Holds process-wide mutable settings as public statics: server endpoints and ports, device and
 * screen values, session and user state, and enums naming message, transfer, friend-request and
 * notice kinds. Most endpoint values come from System.getProperty with a built-in default. These
 * are read once, when the class is first loaded. Nothing here is synchronized, and other code
 * reads and writes the fields directly. The context field is only set once a BaseActivity has run
 * onCreate, so earlier readers see null.
 */
package com.elrelin.coloradaptinglivewallpaper.Base;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;

public final class AppConfig {
    /**
     * Read from Build once at class load and final, so it reflects the running device and cannot
     * be reassigned.
     */
    public static final String deviceProduct = Build.PRODUCT;
    /**
     * Zero until some code assigns the measured size, so any use before that sees a zero-sized
     * screen.
     */
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    /**
     * The default applies when the property is unset. Because the value is read during class
     * initialization, the property must be set before AppConfig is first touched; later changes
     * are not seen.
     */
    public static String apiBaseUrl = System.getProperty("apiBaseUrl", "https://api.dating.example:443/api/");
    public static String fileServerUrl;
    public static String accountName;

    public static String contentDirectory = null;

    public static String itemDirectory = null;
    public static String chatSslPort = System.getProperty("chatSslPort", "8443");
    public static String chatBoshPort = System.getProperty("chatBoshPort", "9090");
    public static String chatUrl = System.getProperty("chatUrl", "https://chat.messenger.example");

    public static String chatServerAddress = System.getProperty("chatServerAddress", "http://203.0.113.13");

    public static String languageCode = null;
    public static String refreshToken = null;
    public static String userName = null;
    public static String genderCode = null;
    public static UserInfo currentUser = null;
    /**
     * The stored pref_login_type ("TYPE_NORMAL" or "TYPE_FACEBOOK"), read by LoginActivity.
     */
    public static String loginType = null;
    /**
     * The application Context, set by BaseActivity.onCreate.
     */
    public static Context context = null;
    public static String countryCode = null;
    public static String tokenUrl = System.getProperty("tokenUrl", "https://api.messenger.example:443/oauth/token");

    public static String xmppPort = System.getProperty("xmppPort", "5222");
    public static String chatHost = System.getProperty("chatHost", "chat.messenger.example");
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    public static String privacyPolicyUrl = "https://policy.example/2019/03/privacy-this-application-is-for-video.html";

    public static int privateChatSubType = -1;

    public static String gcmSenderId = "YOUR_GCM_SENDER_ID";

    public enum DirectMessageType {
        MESSAGE_TYPE_DIRECT_REQUEST,
        MESSAGE_TYPE_DIRECT_REJECT,
        MESSAGE_TYPE_DIRECT_CANCEL
    }

    public enum ServerFlavor {
        DEV,
        QC,
        STAGING,
        LOCAL,
        nhTest,
        AMOR
    }

    /**
     * Mutable default; assigning another ServerFlavor changes the flavor for every later reader in
     * the process.
     */
    public static ServerFlavor currentFlavor = ServerFlavor.AMOR;

    public enum TransferType {
        TRANS_TYPE_IMAGE,
        TRANS_TYPE_VIDEO,
        TRANS_TYPE_AUDIO,
        TRANS_TYPE_FILE
    }

    /**
     * Same constant names as FriendRequestState below, but a separate type, so converting between
     * them needs a name lookup such as FriendRequestState.valueOf(action.name()).
     */
    public enum FriendAction {
        REQ,
        RES_ACCEPT,
        RES_IGNORE,
        RECV,
        ACCEPT,
        IGNORE
    }

    public enum MessageType {
        MESSAGE_TYPE_SYSTEM,
        MESSAGE_TYPE_CHAT,
        MESSAGE_TYPE_FILE,
        MESSAGE_TYPE_DIRECT,
        MESSAGE_TYPE_ADD_FRIEND,
        MESSAGE_TYPE_LIKE_IT,
        MESSAGE_TYPE_MARKETING,
        MESSAGE_TYPE_PRIVATE_CHAT

    }

    /**
     * Computed once at class load and always ends with "/", so callers can append a file name
     * directly.
     */
    public static final String downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";

    public enum ContactEventType {
        ADDED
    }

    public enum FriendRequestState {
        REQ,
        RES_ACCEPT,
        RES_IGNORE,
        RECV,
        ACCEPT,
        IGNORE
    }

    public enum SystemNoticeType {
        SYSTEM_TYPE_NOTICE,
        SYSTEM_TYPE_SUSPEND
    }
}
