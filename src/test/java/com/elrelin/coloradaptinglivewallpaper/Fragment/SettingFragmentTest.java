/*
 * Signs up a fresh user, waits for the XMPP login and then works through the settings tab. Each
 * switch must save to shared preferences, and the review, contact and logout rows must each have
 * their effect. A second user, bob, checks that turning off alarms suppresses the toast for an
 * incoming chat. The test ends by checking that logout clears the device token the server holds.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;

import com.elrelin.coloradaptinglivewallpaper.Activity.IntroduseActivity;
import com.elrelin.coloradaptinglivewallpaper.Activity.LoginActivity;
import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Test
    public void switchesSavedReviewContactAndLogout() throws Exception {
        // A new email per run keeps sign-up from colliding with an account that already exists.
        MainActivity main = Users.signUpToMain(Users.newEmail("ann"), "secret1").get();
        // Chats and the device record depend on an authenticated XMPP connection, so the test
        // waits for it first.
        Servers.await("XMPP login", () -> XmppManager.getInstance().connection.isAuthenticated());
        String me = AppConfig.userName;
        // Taps the settings tab and fetches its fragment from the activity's fragment manager.
        SettingFragment settings = UserListFragmentTest.tab(main, R.id.main_tab_setting, SettingFragment.class);

        // Alarms off: saved, and a chat from someone then shows no toast.
        Switch alarm = settings.getView().findViewById(R.id.setting_menu_switch_all_alarm);
        // Alarms start enabled, so one click turns the ignore-alarm preference on.
        assertTrue(alarm.isChecked());
        alarm.performClick();
        assertTrue(AppUtils.getSharedPrefBoolean(main.getString(R.string.pref_all_ignore_alarm)));
        SecondUser bob = SecondUser.signUp("bob", "M");
        ChatRoomFragment rooms = UserListFragmentTest.fragment(main, ChatRoomFragment.class);
        // Toasts are counted before bob's message, so any toast it caused would show as a
        // difference.
        int toasts = ShadowToast.shownToastCount();
        bob.sendChat(me, "hello");
        // Waits until bob appears in the chat room list, which proves the chat arrived before the
        // toast count is compared.
        Servers.await("chat listed", () -> rooms.adapter.indexOfUser(bob.callNumber) != -1);
        assertEquals(toasts, ShadowToast.shownToastCount());
        bob.close();

        Switch blur = settings.getView().findViewById(R.id.setting_menu_blurry_option_switch);
        boolean blurred = blur.isChecked();
        blur.performClick();
        // The click works from either starting state. Reading with the old value as the default
        // means an unsaved preference still fails the check.
        assertEquals(!blurred, AppUtils.getSharedPrefBooleanOr(main.getString(R.string.pref_blurry_option_enable), blurred));

        // Taps the settings tab again before using its menu rows.
        UserListFragmentTest.tab(main, R.id.main_tab_setting, SettingFragment.class);
        settings.getView().findViewById(R.id.setting_menu_review).performClick();
        Intent review = shadowOf(main).getNextStartedActivity();
        // Earlier starts may still be queued, so intents are drained until the first view intent,
        // which is the review link.
        while (!Intent.ACTION_VIEW.equals(review.getAction())) {
            review = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        // The review link points to the market details page for this app's own package.
        assertEquals("market://details?id=" + main.getPackageName(), review.getDataString());
        settings.getView().findViewById(R.id.setting_menu_contact).performClick();
        UserListFragmentTest.started(main, IntroduseActivity.class);

        // Logout: the device token is cleared at the server, and the login screen opens.
        settings.getView().findViewById(R.id.setting_menu_logout).performClick();
        UserListFragmentTest.started(main, LoginActivity.class);
        // Logout both starts the login screen and finishes the main activity.
        assertTrue(main.isFinishing());
        assertFalse(AppUtils.getSharedPrefBoolean("AutoLogin"));
        // Asks the server for me's device record, acting as me, and expects the device token to be
        // empty after logout.
        assertEquals("", new JSONObject(SecondUser.restAs(me, "device", h -> ApiClient.getUserDevices(me, h)))
                .getString("deviceToken"));
    }
}
