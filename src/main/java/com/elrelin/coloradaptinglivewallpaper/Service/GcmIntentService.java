/*
 * Turns incoming push messages into one system notification with a round sender avatar, and bumps
 * the launcher badge count on the way. onHandleIntent reads msg_type, msg and sender from the
 * extras and drops the push when the ignore-all preference is set. It then looks the sender up in
 * the local database: a known sender goes straight to handleUserInfo, and an unknown one is posted
 * to the main-thread handler. The handler fetches the user from the server (case 101), first
 * getting a client token when none is held (case 102). It stores the user and a friend row,
 * downloads the profile image and then calls handleUserInfo, which updates the badge and hands off
 * to showNotification.
 */
package com.elrelin.coloradaptinglivewallpaper.Service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import org.json.JSONObject;

/**
 * IntentService for push messages. sender, message and msgType are written on the worker thread in
 * onHandleIntent; a lookup on the main-thread handler is handed its own push's values in its Message.
 */
public class GcmIntentService extends IntentService {
    /**
     * Also used as the notification channel id on Android 8 and later.
     */
    private final String tag = "GcmIntentService";
    /**
     * Call number of the pushing user, used as the key for the database and server lookups.
     */
    String sender;
    String message;
    /**
     * Parsed from the msg_type extra and compared against ordinals of AppConfig.MessageType.
     */
    private int msgType;

    /**
     * Runs on the main thread. Cases 101 and 102 take the push's sender and text from msg.obj and
     * its type from msg.arg1, as they were when the push was handled.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any other what value is ignored.
            switch (msg.what) {

                case 101: {
                    // Look up the unknown sender, store it and fetch its profile image
                    final String[] push = (String[]) msg.obj;
                    final int pushType = msg.arg1;
                    ApiClient.getInstance().getUser(push[0],
                            new ResponseHandler(getApplicationContext()) {
                                @Override
                                public final void onSuccess(
                                        int statusCode, Header[] headers, byte[] responseBody) {
                                    final String callNumber = push[0];

                                    new StringBuilder().append("lookupUserInfo CALL : ").append(callNumber);
                                    DebugLog.logNetwork();
                                    try {
                                        // A parse or database exception lands in the catch below,
                                        // so no notification is shown for this push.
                                        final UserInfo user = AppUtils.fromJson(new String(responseBody),
                                                UserInfo.class);
                                        // The new friend row is marked "NONE" with relation RECV
                                        // and takes its modification date from the fetched user.
                                        FriendItem friendItem = new FriendItem();
                                        friendItem.setFriendStatusCode("NONE");
                                        friendItem.setFriendUserCallNumber(callNumber);
                                        friendItem.setFriendUser(user);
                                        friendItem.setRelationStatus(AppConfig.FriendAction.RECV.ordinal());
                                        friendItem.setModDateGMT(user.getModDateGMT());

                                        // Both rows are written before the image request, so they
                                        // stay even if the image download fails.
                                        AppDatabase.getInstance().insertUser(user);
                                        AppDatabase.getInstance().insertFriend(friendItem);

                                        new StringBuilder().append("userProfileImgDownload , ").append(callNumber);
                                        DebugLog.logNetwork();
                                        // The image is requested with the same call number used
                                        // for the user lookup.
                                        ApiClient.getInstance().getProfileImage(callNumber,
                                                new ResponseHandler(getApplicationContext()) {
                                                    @Override
                                                    public final void onSuccess(int statusCode,
                                                                        Header[] headers, byte[] responseBody) {

                                                        // With a null body neither an image row nor a
                                                        // notification is produced.
                                                        if (responseBody != null) {

                                                            DebugLog.logNetwork();
                                                            // The image row is written only when
                                                            // checkUserInTable returns -25535 for this call
                                                            // number; otherwise the stored row is left as is,
                                                            // but the downloaded bytes still feed the
                                                            // notification.
                                                            if(AppDatabase.getInstance().checkUserInTable("UserImgTable", callNumber) == -25535)
                                                                AppDatabase.getInstance()
                                                                        .insertUserProfileImg(callNumber, responseBody);

                                                            handleUserInfo(user, responseBody, pushType, push[1]);
                                                        }
                                                    }

                                                    @Override
                                                    public final void onFailure(int statusCode,
                                                                                Header[] headers, byte[] responseBody,
                                                                                Throwable error) {
                                                        super.onFailure(
                                                                statusCode, headers, responseBody, error);

                                                        // A failed image download still notifies, with a
                                                        // null image, so showNotification falls back to the
                                                        // gender avatar.
                                                        handleUserInfo(user, null, pushType, push[1]);

                                                    }
                                                }
                                        );
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public final void onFailure(int statusCode, Header[] headers,
                                                            byte[] responseBody, Throwable error) {
                                    // A failed user lookup ends here, with no notification for
                                    // this push.
                                    super.onFailure(statusCode, headers, responseBody, error);
                                }
                            });
                    break;
                }

                case 102: {
                    // Request a token first, then retry the sender lookup
                    final Object push = msg.obj;
                    final int pushType = msg.arg1;
                    ApiClient.getInstance().requestClientToken(
                            new ResponseHandler(getApplicationContext()) {
                                @Override
                                public final void onSuccess(int statusCode, Header[] headers,
                                                    byte[] responseBody) {
                                    // A null token response drops the push after logging.
                                    if (responseBody == null) {
                                        DebugLog.logEvent();
                                        return;
                                    }
                                    try {
                                        JSONObject tokenJson =
                                                new JSONObject(new String(responseBody));
                                        // getString throws when the key is missing, which skips
                                        // the retry. The token goes into the same field
                                        // onHandleIntent checks to choose between 101 and 102.
                                        String token = tokenJson.getString("access_token");
                                        if (token != null)
                                            AppConfig.accountName = token;

                                        // Re-posts the push as case 101; it runs later on the main
                                        // looper, after this callback returns.
                                        Message updateMsg = new Message();
                                        updateMsg.what = 101;
                                        updateMsg.obj = push;
                                        updateMsg.arg1 = pushType;

                                        handler.sendMessage(updateMsg);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            });

                    break;
                }
                default:
                    break;
            }
        }

    };

    /**
     * Updates the badge first, then posts the notification with the new count.
     */
    final void handleUserInfo(UserInfo user, byte[] profileImg, int msgType, String message) {
        // A stored value of -1 leaves the badge untouched, and -1 is passed on as the notification
        // number. Otherwise the count goes up by one, e.g. 3 becomes 4, which is applied to the
        // launcher icon and written back.
        int lastBadgeCount = AppUtils.getSharedInt(getString(R.string.pref_launcher_bagde_counter));
        if(lastBadgeCount != -1) {
            lastBadgeCount++;
            AppUtils.updateBadgeCount(getApplicationContext(), lastBadgeCount);
            AppUtils.putSharedInt(getString(R.string.pref_launcher_bagde_counter), lastBadgeCount);
        }
        // A null user gives a null name and gender, which leads to the fallback title and the
        // woman avatar.
        showNotification(msgType, lastBadgeCount,
                (user != null) ? user.getUserName() : null,(user != null) ? user.getGenderCode() : null, message, profileImg);
    }

    public GcmIntentService() {
        // Names the worker thread on which onHandleIntent runs.
        super("GcmIntentService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Without image bytes, or with bytes that do not decode, gender "M" picks the man avatar; any
     * other value, including null, picks the woman avatar.
     */
    private void showNotification(int msgType, int badgeCount, String from, String gender, String message, byte[] profileImage) {
        Bitmap userProfileImg = null;
        // decodeByteArray yields null for bytes it cannot decode, which triggers the avatar
        // fallback.
        if(profileImage != null)
            userProfileImg = BitmapFactory.decodeByteArray(profileImage, 0, profileImage.length);
        if(userProfileImg == null)
            userProfileImg = ((BitmapDrawable) ("M".equals(gender) ? getResources().getDrawable(R.drawable.img_profile_man) : getResources().getDrawable(R.drawable.img_profile_woman))).getBitmap();


        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.app_icon);
        // From Android 8 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs for every notification with the same id and high importance.
            NotificationChannel channel = new NotificationChannel(tag, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            // Without this the channel ignores the vibration patterns set below.
            channel.enableVibration(true);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId(tag);
        }

        // Clip the profile image to a circle
        Bitmap circleProfile = Bitmap.createBitmap(userProfileImg.getWidth(), userProfileImg.getHeight(), Bitmap.Config.ARGB_8888);
        // The canvas draws into a transparent ARGB bitmap the size of the source image.
        Canvas canvas = new Canvas(circleProfile);
        Paint paint = new Paint();
        Rect rect = new Rect(0,0,userProfileImg.getWidth(), userProfileImg.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears to fully transparent so the corners outside the oval stay see-through.
        canvas.drawARGB(0,0,0,0);
        paint.setColor(0xffff0000);
        // Only the oval's alpha matters as a mask; the red colour never shows.
        canvas.drawOval(rectF, paint);

        // SRC_IN keeps source pixels only where the oval was drawn, so the image comes out clipped
        // to the oval, a circle when it is square.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rect for source and destination draws the image at full size with no scaling.
        canvas.drawBitmap(userProfileImg, rect, rect, paint);

        mBuilder.setLargeIcon(circleProfile);
        // Used as the title when there is no sender name, such as for marketing pushes.
        mBuilder.setContentTitle((from != null) ? from : "ARGO");
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        mBuilder.setContentText(message);
        // May be -1 when the badge counter is disabled in preferences.
        mBuilder.setNumber(badgeCount);
        mBuilder.setAutoCancel(true);
        long[] pattern;
        // Relaunches the app's launcher activity; NEW_TASK is needed because the start comes from
        // outside an activity.
        final Intent notificationIntent =
                getPackageManager().getLaunchIntentForPackage(getPackageName()).setPackage(null)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        );


        // The direct type waits 0 ms, then gives four 100 ms pulses with 150 ms pauses. Chat,
        // file, add-friend and marketing give two 250 ms pulses with 100 ms pauses. Any other type
        // gets neither an extra nor a vibration pattern.
        if (msgType == AppConfig.MessageType.MESSAGE_TYPE_DIRECT.ordinal()) {
            notificationIntent.putExtra("notiType", "directCall");

            pattern = new long[] {0, 100, 150, 100, 150, 100, 150, 100, 150};

            mBuilder.setVibrate(pattern);
        } else if (msgType == AppConfig.MessageType.MESSAGE_TYPE_CHAT.ordinal()
                || msgType == AppConfig.MessageType.MESSAGE_TYPE_FILE.ordinal()
                || msgType == AppConfig.MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal()
                || msgType == AppConfig.MessageType.MESSAGE_TYPE_MARKETING.ordinal()) {
            notificationIntent.putExtra("notiType", "normal");

            pattern = new long[] {0, 250, 100, 250, 100};
            mBuilder.setVibrate(pattern);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras are
        // replaced by each new notification.
        mBuilder.setContentIntent(
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The fixed id 1 makes each push replace the previous notification rather than stack.
        mNotificationManager.notify(1, mBuilder.build());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        new StringBuilder().append("received msg: ").append(extras.toString());
        DebugLog.logMessage();
        // Empty extras produce no notification.
        if (!extras.isEmpty()) {
            // msg_type must be a decimal integer string; this parse sits outside the try below.
            msgType = Integer.parseInt(extras.getString("msg_type"));
            String receivedMessage = extras.getString("msg");
            sender = extras.getString("sender");

            // Preferences must be ready before the ignore flag here and the badge counter in
            // handleUserInfo are read.
            AppUtils.initPrefs(getApplicationContext());

            // When the user has silenced all alarms the push is dropped before any database or
            // network work.
            if (AppUtils
                    .getSharedPrefBoolean(getApplicationContext().getString(R.string.pref_all_ignore_alarm)))
                return;

            // Opens the database on first use in this process.
            if (AppDatabase.getInstance() == null)
                AppDatabase.init(getApplicationContext());

            // A push without msg text shows nothing.
            if (receivedMessage != null) {
                try {
                    message = receivedMessage;
                    // Marketing pushes skip the sender lookup entirely.
                    if (msgType == AppConfig.MessageType.MESSAGE_TYPE_MARKETING
                            .ordinal()) {
                        handleUserInfo(null, null, msgType, message);
                        return;
                    } else if (msgType == AppConfig.MessageType.MESSAGE_TYPE_DIRECT.ordinal()) {
                        // A missing or malformed custom extra, or a missing "st" key, throws into
                        // the catch below and the push is dropped.
                        JSONObject custom = new JSONObject(extras.getString("custom"));
                        if (custom.getInt("st") == AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_REQUEST
                                .ordinal()) {

                        }
                    } else if (msgType == AppConfig.MessageType.MESSAGE_TYPE_CHAT.ordinal()) {
                        // Chat text keeps only what comes before the last separator, e.g. "aᆠbᆠc"
                        // becomes "aᆠb"; text without one is kept whole.
                        new StringBuilder().append("SENDER : ").append(sender);
                        DebugLog.logEvent();
                        // Cut the message at the last separator character
                        if (message.contains("ᆠ"))
                            message = receivedMessage.substring(0, message.lastIndexOf("ᆠ"));
                    }


                    // Direct, chat, file, add-friend and unrecognised types all reach this lookup.
                    final UserInfo sendUser = AppDatabase.getInstance().getUser(sender);
                    new StringBuilder().append("gcm recved").append(SystemClock.elapsedRealtime());
                    DebugLog.logMessage();
                    if (sendUser != null) {

                        // The stored image may be null, in which case the gender avatar is shown.
                        byte[] profileImage = AppDatabase.getInstance().getProfileImg(sender);
                        handleUserInfo(sendUser, profileImage, msgType, message);

                    } else {
                        // With a token already held the lookup runs at once (101); otherwise a
                        // token is requested first (102).
                        if (AppConfig.accountName != null) {
                            Message msg = new Message();
                            msg.what = 101;
                            // Packs this push's sender and text so the handler uses them, not the
                            // fields a later intent may overwrite.
                            msg.obj = new String[] {sender, message};
                            msg.arg1 = msgType;

                            // The network calls and their callbacks run on the main thread, while
                            // onHandleIntent returns straight away.
                            handler.sendMessage(msg);
                        } else {
                            final Message msg = new Message();
                            msg.what = 102;
                            msg.obj = new String[] {sender, message};
                            msg.arg1 = msgType;

                            handler.sendMessage(msg);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
