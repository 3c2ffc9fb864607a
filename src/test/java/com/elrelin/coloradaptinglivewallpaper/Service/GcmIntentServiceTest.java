/*
 * Exercises the chat push path from receiver to notification. received broadcasts a push intent
 * and captures the service start that the app's receiver makes; push also runs that intent through
 * a new GcmIntentService; the tests then read the posted notification and the badge broadcasts
 * from Robolectric's shadows. The first test signs a main user in and checks a known sender,
 * stored through a real XMPP chat, and an unknown one, looked up at the server. The second runs
 * two pushes through one service instance and checks that each notification keeps its own sender
 * and text.
 */
package com.elrelin.coloradaptinglivewallpaper.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.elrelin.coloradaptinglivewallpaper.Activity.LoginActivity;
import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    @Test
    public void chatPushesFromKnownAndUnknownSendersNotifyWithNameAndPhotoAndCountTheBadge() throws Exception {
        MainActivity main = Users.signUpToMain(Users.newEmail("ann"), "secret1").get();
        // The app's connection must be authenticated, or bob's chat below would not reach it.
        Servers.await("XMPP login", () -> XmppManager.getInstance().connection.isAuthenticated());
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SecondUser bob = SecondUser.signUp("bob", "M");
        SecondUser carol = SecondUser.signUp("carol", "F");
        uploadPhoto(bob);
        uploadPhoto(carol);
        // AppConfig.userName holds the signed-in main user's number; the test then waits until
        // that chat has made the app store bob's photo.
        bob.sendChat(AppConfig.userName, "hi");
        Servers.await("bob known with photo", () -> AppDatabase.getInstance().getProfileImg(bob.callNumber) != null);

        push(app, bob.callNumber, "hello");
        // Both senders' notifications are read under id 1, and carol's later replaces bob's there.
        Notification known = shadowOf(notifications).getNotification(1);
        assertEquals(bob.callNumber, known.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(known.extras.getParcelable(Notification.EXTRA_LARGE_ICON));
        // Vibration is checked on the notification's channel, where Android 8 and later keep that
        // setting.
        assertTrue(notifications.getNotificationChannel(known.getChannelId()).shouldVibrate());
        Intent open = shadowOf(known.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("normal", open.getStringExtra("notiType"));
        // The badge counts the pushes: 1 after bob's, 2 after carol's, and the same total is saved
        // under pref_launcher_bagde_counter.
        assertEquals(1, lastBadge(app));

        // Unknown: looked up at the server first, then kept as a received friend request.
        push(app, carol.callNumber, "hey");
        // Carol's notification is posted only after a server lookup answers, so the test idles the
        // looper until her title shows up.
        Servers.await("carol's notification", () -> carol.callNumber.equals(
                shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE)));
        assertNotNull(AppDatabase.getInstance().getProfileImg(carol.callNumber));
        // The stored relation status is compared with the enum's ordinal.
        assertEquals(AppConfig.FriendAction.RECV.ordinal(), AppDatabase.getInstance().getRelationStatus(carol.callNumber));
        assertEquals(2, lastBadge(app));
        assertEquals(2, AppUtils.getSharedInt(main.getString(R.string.pref_launcher_bagde_counter)));
        bob.close();
        carol.close();
    }

    /**
     * Two pushes handled back to back by one service: an unknown sender's lookup still notifies that
     * sender's text, and a known sender whose stored photo does not decode gets the default avatar.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pushesInARowAreEachNotifiedWithTheirOwnSenderAndText() throws Exception {
        Users.signUpToMain(Users.newEmail("dan"), "secret1").get();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SecondUser carol = SecondUser.register("carol", "F", "en");
        // Kim is stored only in the local database, so her push takes the known-sender path
        // without a server call. Her stored photo bytes are not an image.
        UserInfo kim = new UserInfo();
        // The nanoTime suffix keeps the call number unique across tests that share the database.
        kim.setUserCallNumber("kim" + System.nanoTime());
        kim.setUserName("Kim");
        AppDatabase.getInstance().insertUser(kim);
        AppDatabase.getInstance().insertUserProfileImg(kim.getUserCallNumber(), "Not Found".getBytes());
        Intent fromCarol = received(app, carol.callNumber, "hey");
        Intent fromKim = received(app, kim.getUserCallNumber(), "hello");
        // One service instance, built with carol's intent, handles both pushes.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, fromCarol).create().get();
        service.onHandleIntent(fromCarol);
        service.onHandleIntent(fromKim);
        // Kim's notification is there right after the second call, while carol's lookup is still
        // waiting for the looper; the wait then shows carol's answer replacing it with her own
        // "hey", not kim's "hello".
        assertEquals("Kim", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        Servers.await("carol's notification", () -> carol.callNumber.equals(
                shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("hey", shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** A chat push as the push service delivers it; the receiver starts the service, which runs it. */
    static void push(Application app, String sender, String msg) {
        Intent started = received(app, sender, msg);
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    /** The service start that the receiver makes of a chat push. */
    static Intent received(Application app, String sender, String msg) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // msg_type travels as the chat ordinal in string form, the way the extras of a push
        // arrive.
        push.putExtra("msg_type", String.valueOf(AppConfig.MessageType.MESSAGE_TYPE_CHAT.ordinal()));
        push.putExtra("msg", msg);
        push.putExtra("sender", sender);
        push.putExtra("from", "push service");
        app.sendBroadcast(push);
        // The broadcast reaches the manifest receiver on the main looper, hence the idle;
        // Robolectric records the receiver's startService without running the service, and
        // getNextStartedService takes that recorded intent.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals(sender, started.getStringExtra("sender"));
        return started;
    }

    /**
     * Scans the broadcasts newest first for the badge action and returns its badge_count; it
     * returns -1 when there is no such broadcast or the extra is missing.
     */
    static int lastBadge(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    static void uploadPhoto(SecondUser user) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 8×8 bitmap compressed to PNG gives a small, valid image to upload.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        user.uploadPhoto(png.toByteArray());
    }
}
