/*
 * Checks the history tab, which lists the matches the call page keeps. matched creates a match
 * without a real call: it fills the CallFragment's user info from the server, loads a photo and
 * saves the history, then returns the history tab. Counts are taken before the matches and
 * compared afterwards, until the settings delete empties the table. The tests drive like, report,
 * chat with a friend request, single delete, delete all, the find-new-friend button, and flag
 * loading under a Turkish locale.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.ChatDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    @Test
    public void matchListedThenLikeReportAndChatWithFriendRequest() throws Exception {
        MainActivity main = Users.signUpToMain(Users.newEmail("ann"), "secret1").get();
        Servers.await("XMPP login", () -> XmppManager.getInstance().connection.isAuthenticated());
        String me = AppConfig.userName;
        SecondUser bob = SecondUser.signUp("bob", "M");
        // Counted before any match is made.
        int before = UserListFragmentTest.tab(main, R.id.main_tab_historylist, HistoryFragment.class).historyAdapter.getItemCount();
        HistoryFragment history = matched(main, bob.callNumber);
        assertEquals(before + 1, history.historyAdapter.getItemCount());
        // The new match must be item 0 and the one shown in the card.
        assertEquals(bob.callNumber, history.historyAdapter.getItem(0).getUserCallNumber());
        assertEquals(bob.callNumber, text(history, R.id.history_user_name));

        // A like counts at the server; a second one the same day is refused with its message.
        history.getView().findViewById(R.id.history_like_btn).performClick();
        // The profile is read as bob himself; "1" means exactly one like has been counted.
        Servers.await("like at the server", () -> "1".equals(likeCount(bob)));
        history.getView().findViewById(R.id.history_like_btn).performClick();
        awaitToast(main, R.string.LN_CALL_ALLREADY_LIKEIT);

        history.getView().findViewById(R.id.history_report_btn).performClick();
        // Picks the chat reason in the report dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.report_reason_chat).performClick();
        awaitToast(main, R.string.LN_CALL_REPORT_RESULT);

        // Chat with someone not yet a friend: a friend request first, then the chat screen.
        history.getView().findViewById(R.id.history_chat_btn).performClick();
        assertEquals(bob.callNumber, UserListFragmentTest.started(main, ChatDialogActivity.class).getStringExtra("userCallNumber"));
        // The local relation must be REQ, stored as its ordinal.
        assertEquals(AppConfig.FriendAction.REQ.ordinal(), AppDatabase.getInstance().getRelationStatus(bob.callNumber));
        // Bob must receive an add-friend message that carries the REQ ordinal.
        bob.await(AppConfig.MessageType.MESSAGE_TYPE_ADD_FRIEND, AppConfig.FriendAction.REQ.ordinal());
        // On bob's side the server must list the request as RECV.
        assertEquals("RECV", UserListFragmentTest.friendOf(bob.callNumber, me).getString("friendRequestStatusCode"));
        bob.close();
    }

    @Test
    public void deleteOneDeleteAllFromSettingsAndFindNewFriend() throws Exception {
        MainActivity main = Users.signUpToMain(Users.newEmail("ann"), "secret1").get();
        SecondUser bob = SecondUser.signUp("bob", "M");
        SecondUser carol = SecondUser.signUp("carol", "F");
        int before = UserListFragmentTest.tab(main, R.id.main_tab_historylist, HistoryFragment.class).historyAdapter.getItemCount();
        matched(main, bob.callNumber);
        // Carol is matched last, so her card is the one shown.
        HistoryFragment history = matched(main, carol.callNumber);
        assertEquals(before + 2, history.historyAdapter.getItemCount());
        assertEquals(carol.callNumber, text(history, R.id.history_user_name));

        // Delete the shown match: the other one is shown.
        history.getView().findViewById(R.id.history_delete_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, history.historyAdapter.getItemCount());
        // With carol's row deleted, bob's card is shown.
        assertEquals(bob.callNumber, text(history, R.id.history_user_name));
        assertEquals(-25535, AppDatabase.getInstance().checkUserInTable("HistoryTable", carol.callNumber));

        // Settings, delete the call history: the tab empties, and a new match shows again.
        SettingFragment settings = UserListFragmentTest.tab(main, R.id.main_tab_setting, SettingFragment.class);
        settings.getView().findViewById(R.id.setting_menu_delete_call_history).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.LN_SETTING_DELETE_RESULT), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppDatabase.getInstance().getHistoryItems().size());
        assertEquals(0, history.historyAdapter.getItemCount());
        // An empty history shows the placeholder view.
        assertEquals(View.VISIBLE, history.getView().findViewById(R.id.default_history_container).getVisibility());
        matched(main, carol.callNumber);
        assertEquals(1, history.historyAdapter.getItemCount());
        assertEquals(carol.callNumber, text(history, R.id.history_user_name));

        // Find a new friend: the call tab.
        history.getView().findViewById(R.id.history_find_new_friend).performClick();
        // The button must move the main pager to page 3.
        assertEquals(3, main.viewPager.getCurrentItem());
        bob.close();
        carol.close();
    }

    /**
     * A match as the call page keeps it once the partner's card is shown (info and photo, then the
     * history), and the history tab. (The database outlives a test, so counts are relative.)
     */
    static HistoryFragment matched(MainActivity main, String number) throws Exception {
        // Page 1 of the call pager's adapter is the CallFragment.
        CallPagerFragment pager = UserListFragmentTest.tab(main, R.id.main_tab_callpager, CallPagerFragment.class);
        CallFragment call = (CallFragment) pager.pagerAdapter.getItem(1);
        // The partner's profile is fetched from the REST API as the user under test and parsed
        // into UserInfo.
        call.userInfo = AppUtils.fromJson(SecondUser.restAs(AppConfig.userName, "partner",
                h -> ApiClient.getUser(number, h)), UserInfo.class);
        // The image is loaded before saveMatchHistory runs, in the order the doc comment gives.
        call.onImageLoaded(new byte[]{1, 2, 3});
        call.saveMatchHistory();
        HistoryFragment history = UserListFragmentTest.tab(main, R.id.main_tab_historylist, HistoryFragment.class);
        // Runs posted work so the tab shows the new row.
        shadowOf(Looper.getMainLooper()).idle();
        return history;
    }

    static String likeCount(SecondUser user) {
        try {
            // Reads likeItCount from the user's profile JSON; a parse error fails the test.
            return new JSONObject(user.rest("user", h -> ApiClient.getUser(user.callNumber, h))).getString("likeItCount");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    static String text(HistoryFragment history, int id) {
        return ((TextView) history.getView().findViewById(id)).getText().toString();
    }

    static void awaitToast(MainActivity main, int text) {
        // The string itself labels the wait, which ends once the latest toast shows it.
        Servers.await(main.getString(text), () -> main.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A match from a country code with an i ("it") loads its flag under a Turkish locale. */
    @Test
    public void loadsTheFlagOfACountryWithAnIUnderATurkishLocale() throws Throwable {
        MainActivity main = Users.signUpToMain(Users.newEmail("ann"), "secret1").get();
        SecondUser bob = SecondUser.register("bob", "M", "en");
        HistoryFragment history = matched(main, bob.callNumber);
        // The country is stored after the match, and updateUI is called again below to read it.
        Users.storeCountry(bob.callNumber, "it");
        ImageView flag = history.getView().findViewById(R.id.history_flag_img);
        // Clears the flag image, so the load awaited below is a new one.
        Glide.clear(flag);
        Users.inTurkish(() -> {
            history.updateUI(bob.callNumber);
            Users.awaitGlideLoad(flag);
        });
    }
}
