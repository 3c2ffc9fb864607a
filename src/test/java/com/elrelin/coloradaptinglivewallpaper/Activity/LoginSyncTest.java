/*
 * Drives LoginActivity under Robolectric through the permission request at start, sign-up followed
 * by an automatic login on the next launch, the sync-date comparison that picks which sync steps
 * run, an unreadable sync reply, country detection and friend-list pruning. Activities are built
 * by launch(), which uses the package's launcher intent. grant() answers the permission request
 * with all four PERMISSIONS granted under request code 101. Work done on other threads is waited
 * for with Servers.await. Static fields such as AppConfig.userName and AppConfig.countryCode and
 * the app's stored preferences carry state from one step to the next, so later steps depend on
 * what earlier ones wrote.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/** LoginActivity's start paths and the data-sync rule that login rests on. */
@RunWith(RobolectricTestRunner.class)
public class LoginSyncTest {

    /**
     * The four permissions, in the order the result arrays below are indexed; results are matched
     * to them by position, so index 1 is the camera.
     */
    private static final String[] PERMISSIONS = {"android.permission.RECORD_AUDIO", "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};

    @Test
    public void deniedPermissionOpensAppSettingsAndCloses() {
        // launch() runs the activity through setup, which is when it asks for permissions; the
        // request code it used is read back from the shadow.
        LoginActivity login = launch();
        assertEquals(101, shadowOf(login).getLastRequestedPermission().requestCode);
        int g = PackageManager.PERMISSION_GRANTED;
        // Only the second of the four results is denied; that one denial is enough for the
        // activity to open its settings page, show the deny toast and finish.
        login.onRequestPermissionsResult(101, PERMISSIONS, new int[] {g, PackageManager.PERMISSION_DENIED, g, g});
        Intent settings = shadowOf(login).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent carries the app's own package as a package: URI, so the details page
        // opened is this app's.
        assertEquals("package:" + login.getPackageName(), settings.getDataString());
        assertEquals(login.getString(R.string.LN_LOGIN_DENY_AUTHORITY), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void storedLoginRegistersDeviceAndNextStartLogsInToMain() {
        LoginActivity first = Users.startLogin();
        Users.fillSignUp(first, Users.newEmail("auto"), "secret1", "1991");
        // Waiting for the guide pages gives the first login time to register the device before the
        // server's device list is asked for.
        Servers.await("the guide pages",
                () -> first.findViewById(R.id.login_guide).getVisibility() == View.VISIBLE);
        // A one-element array lets the anonymous handler pass its reply back to the test thread;
        // null means no reply yet.
        String[] device = new String[1];
        ApiClient.getUserDevices(AppConfig.userName, new ResponseHandler(first) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                device[0] = new String(body);
            }
        });
        Servers.await("the registered device", () -> device[0] != null);
        // The server's device list must contain the registration id the app saved under gcmRegId;
        // on failure the reply body is the message.
        assertTrue(device[0], device[0].contains(AppUtils.getSharedPrefString("gcmRegId")));

        // A second launch with the stored login still in place, expected to skip the form
        // entirely.
        LoginActivity next = launch();
        grant(next);
        // Several activities may have been started; the loop drains the started-intent queue until
        // it meets MainActivity, and the wait retries while it has not been started yet.
        Servers.await("MainActivity to start", () -> {
            Intent intent = shadowOf(next).getNextStartedActivity();
            while (intent != null && (intent.getComponent() == null
                    || !MainActivity.class.getName().equals(intent.getComponent().getClassName()))) {
                intent = shadowOf(next).getNextStartedActivity();
            }
            return intent != null;
        });
        assertNull("no login form on auto-login", next.findViewById(R.id.btn_login));
        assertTrue(next.isFinishing());
    }

    /**
     * With stored sync dates, a step runs when its stored date differs from the server's; SERVER
     * and MY_INFO always run. Each handler stores its date and the last one ends the sync.
     */
    @Test
    public void syncRunsOnlyChangedStepsAndFinishes() throws Exception {
        LoginActivity login = signedUp("sync", "1993");
        // After a full sign-up every SyncType must already have a stored date, which serves as the
        // baseline for the comparison that follows.
        HashMap<String, String> stored = login.syncManager.getSyncDates();
        for (AppDatabase.SyncType type : AppDatabase.SyncType.values()) {
            assertTrue(type + " synced", stored.containsKey(type.name()));
        }

        // The server reply is built from the stored dates, so every step matches except the one
        // changed on the next line.
        JSONObject server = new JSONObject(stored);
        server.put("FRIEND_INFO", "2099-01-01 00:00:00");
        // The handler is called directly with status 200 and null headers, as a network reply
        // would reach it; pendingSyncTypes is filled at once, with SERVER first, changed steps
        // next and MY_INFO last.
        new SyncDateResponseHandler(login, login).onSuccess(200, null, server.toString().getBytes());
        assertEquals(Arrays.asList("SERVER", "FRIEND_INFO", "MY_INFO"), login.pendingSyncTypes);
        Servers.await("the sync to finish", () -> login.pendingSyncTypes.isEmpty());
        // The handler stored the server's date, so the same reply sent again finds FRIEND_INFO
        // unchanged.
        assertEquals("2099-01-01 00:00:00", login.syncManager.getSyncDates().get("FRIEND_INFO"));

        // Replaying the identical reply now leaves only the two steps that run every time.
        new SyncDateResponseHandler(login, login).onSuccess(200, null, server.toString().getBytes());
        assertEquals(Arrays.asList("SERVER", "MY_INFO"), login.pendingSyncTypes);
        Servers.await("the sync to finish", () -> login.pendingSyncTypes.isEmpty());
    }

    /** A sync-date reply that can't be read shows the retry message and closes the loading dialog. */
    @Test
    public void unreadableSyncDateReplyShowsRetryAndClosesTheLoadingDialog() {
        LoginActivity login = Users.startLogin();
        // The dialog is shown first so the test can see the handler close it.
        LoginActivity.showLoadingDialog(login);
        new SyncDateResponseHandler(login, login).onSuccess(200, null, "<html>busy</html>".getBytes());
        assertEquals(login.getString(R.string.LN_RETRY), ShadowToast.getTextOfLatestToast());
        assertFalse(login.loadingDialog.isShowing());
    }

    /** The SIM's country, or else the network's, becomes an upper-case flag name, also under a Turkish locale. */
    @Test
    public void countryFromSimOrNetworkIsAFlagNameUnderATurkishLocale() throws Throwable {
        // The SIM country is set on the application's TelephonyManager before launch, so it is in
        // place when the activity starts.
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Under a Turkish default locale, String.toUpperCase without an explicit locale maps i to
        // a dotted capital I, so 'it' and 'id' are the cases that show whether the flag name is
        // built independently of the locale.
        Users.inTurkish(() -> {
            shadowOf(phone).setSimCountryIso("it");
            grant(launch());
            assertEquals("IT", AppConfig.countryCode);

            // With the SIM country empty the activity falls back to the network country, which is
            // set on this activity's own TelephonyManager after launch; it only needs to be in
            // place by the time the permissions are granted.
            shadowOf(phone).setSimCountryIso("");
            LoginActivity login = launch();
            shadowOf((TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("id");
            grant(login);
            assertEquals("ID", AppConfig.countryCode);
        });
    }

    /** A stored friend that the server's list leaves out goes, even when the two lists are as long. */
    @Test
    public void friendListSyncDropsAStoredFriendTheServerNoLongerLists() throws Exception {
        LoginActivity login = signedUp("prune", "1994");
        // A friend stored only on this side; the server list below also has one friend, so both
        // lists are the same length but hold different people.
        login.syncManager.insertFriend(new FriendItem("gone", null, "NORMAL", "true", 0, null));
        String server = "[{\"friendUserCallNumber\":\"kept\",\"friendStatusCode\":\"NORMAL\","
                + "\"friendRequestStatusCode\":\"ACCEPT\",\"user\":{\"userCallNumber\":\"kept\"}}]";
        // The reply is handled directly, as a server reply would be; afterwards the stored friends
        // must be exactly the server's.
        new FriendListResponseHandler(login, login).onSuccess(200, null, server.getBytes());
        assertEquals(Collections.singleton("kept"), login.syncManager.getFriends().keySet());
    }

    /** Signs up from the login form; the guide pages show once the login sync is done. */
    private static LoginActivity signedUp(String name, String birthYear) {
        LoginActivity login = Users.startLogin();
        Users.fillSignUp(login, Users.newEmail(name), "secret1", birthYear);
        Servers.await("the guide pages",
                () -> login.findViewById(R.id.login_guide).getVisibility() == View.VISIBLE);
        return login;
    }

    private static void grant(LoginActivity login) {
        int g = PackageManager.PERMISSION_GRANTED;
        // All four permissions granted, under the same request code 101 that the activity asked
        // with.
        login.onRequestPermissionsResult(101, PERMISSIONS, new int[] {g, g, g, g});
    }

    private static LoginActivity launch() {
        // The launcher intent makes LoginActivity start as it would from the home screen, with
        // that intent's action and category.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start, postCreate, resume and visible in turn.
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }
}
