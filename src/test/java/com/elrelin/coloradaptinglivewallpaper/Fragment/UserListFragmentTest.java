/*
 * Covers the friends tab end to end against live servers, with extra users built by SecondUser.
 * The first test searches, sends and accepts friend requests, checks the photos shown and marks a
 * favourite. The second hides and cuts out a friend and then restores them from the settings
 * manage lists. The static helpers are shared with other tests; they switch tabs, find fragments,
 * wait for started activities and build those activities from their intents with Robolectric.
 * Results are checked in the adapter's groups, as used here: 0 holds the own user, 1 the
 * favourites and 2 the friends. They are also checked against the server's friend entries and the
 * local database's relation status.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.AddUserDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.UserManageDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.UserProfileDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.UserListItem;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserListFragmentTest {

    @Test
    public void addUserFindsRequestsAcceptsAndListsFriendsWithPhotos() throws Exception {
        MainActivity main = Users.signUpToMain(Users.newEmail("ann"), "secret1").get();
        Servers.await("XMPP login", () -> XmppManager.getInstance().connection.isAuthenticated());
        String me = AppConfig.userName;
        UserListFragment list = friendsTab(main);
        // Before any friends exist, the first row of group 0 shows the user's own name.
        assertEquals(AppConfig.currentUser.getUserName(), names(list, 0).get(0));

        // Not found.
        AddUserDialogActivity add = openAddUser(main, list);
        // A number that matches no user must lead to the no-result text.
        search(add, "99999999");
        Servers.await("no result", () -> add.getString(R.string.LN_FRIEND_NO_RESULT)
                .contentEquals(((TextView) add.findViewById(R.id.search_result_view)).getText()));

        // A found user gets a friend request (server and XMPP) and shows with the photo.
        SecondUser bob = SecondUser.signUp("bob", "M");
        // Arbitrary bytes, compared later byte for byte against the photo stored with bob's list
        // row.
        byte[] photo = {5, 6, 7};
        bob.uploadPhoto(photo);
        AddUserDialogActivity addBob = openAddUser(main, list);
        search(addBob, bob.callNumber);
        // All three must hold together: the add button, the found name and the photo bytes loaded
        // into the dialog.
        Servers.await("bob found and his photo", () -> addBob.findViewById(R.id.btn_add_user).isShown()
                && addBob.findViewById(R.id.friend_name_view).isShown() && photoLoaded(addBob));
        addBob.findViewById(R.id.btn_add_user).performClick();
        Servers.await("bob listed", () -> names(list, 2).contains(bob.callNumber));
        assertArrayEquals(photo, ((UserListItem) list.adapter.getChild(2, names(list, 2).indexOf(bob.callNumber))).getUserImage());
        // Sending the request must reach bob over XMPP as an add-friend REQ and leave bob's server
        // entry for me in RECV.
        bob.await(AppConfig.MessageType.MESSAGE_TYPE_ADD_FRIEND, AppConfig.FriendAction.REQ.ordinal());
        assertEquals("RECV", friendOf(bob.callNumber, me).getString("friendRequestStatusCode"));
        RequestParams accept = new RequestParams();
        accept.put("friendRequestStatusCode", "ACCEPT");
        bob.rest("bob accepts", h -> ApiClient.respondFriendRequest(me, accept, h));
        // The acceptance goes out twice, once through REST to update the server and once over
        // XMPP, which updates the local database.
        bob.xmpp.sendAddFriendMessage(me, "bob accepts", AppConfig.FriendAction.ACCEPT.ordinal());
        // The local relation to bob turns to RES_ACCEPT once the XMPP accept has been handled.
        Servers.await("accept received", () -> AppDatabase.getInstance().getRelationStatus(bob.callNumber)
                == AppConfig.FriendAction.RES_ACCEPT.ordinal());

        // A received request is accepted from the same dialog.
        SecondUser carol = SecondUser.signUp("carol", "F");
        carol.rest("carol's request", h -> ApiClient.sendFriendRequest(me, h));
        carol.xmpp.sendAddFriendMessage(me, "carol asks", AppConfig.FriendAction.REQ.ordinal());
        Servers.await("request received", () -> AppDatabase.getInstance().getRelationStatus(carol.callNumber) == AppConfig.FriendAction.RECV.ordinal());
        // A request that has only been received does not list carol in the friends group yet.
        assertTrue(!names(list, 2).contains(carol.callNumber));
        AddUserDialogActivity addCarol = openAddUser(main, list);
        search(addCarol, carol.callNumber);
        Servers.await("carol found", () -> addCarol.findViewById(R.id.btn_add_user).isShown());
        // With a request pending, the same add button accepts it, so carol receives ACCEPT and her
        // server entry becomes RES_ACCEPT.
        addCarol.findViewById(R.id.btn_add_user).performClick();
        Servers.await("carol listed", () -> names(list, 2).contains(carol.callNumber));
        carol.await(AppConfig.MessageType.MESSAGE_TYPE_ADD_FRIEND, AppConfig.FriendAction.ACCEPT.ordinal());
        assertEquals("RES_ACCEPT", friendOf(carol.callNumber, me).getString("friendRequestStatusCode"));

        // Favourite from the friend's profile: listed in both groups.
        ExpandableListView view = list.getView().findViewById(R.id.expandable_user_list);
        // Converts bob's child index in group 2 into a flat list position so the row can be
        // clicked without an on-screen view.
        int row = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, names(list, 2).indexOf(bob.callNumber)));
        view.performItemClick(null, row, view.getItemIdAtPosition(row));
        Intent profile = started(main, UserProfileDialogActivity.class);
        // The started profile intent is built by hand into a running activity, because Robolectric
        // does not launch started activities.
        UserProfileDialogActivity bobProfile = Robolectric.buildActivity(UserProfileDialogActivity.class, profile).setup().get();
        bobProfile.findViewById(R.id.profile_favorite).performClick();
        // Once marked a favourite, bob also appears in group 1, alongside his row in group 2.
        Servers.await("bob a favourite", () -> names(list, 1).contains(bob.callNumber));
        bob.close();
        carol.close();
    }

    @Test
    public void stateDialogHidesCutsOutAndManageListsRestore() throws Exception {
        MainActivity main = Users.signUpToMain(Users.newEmail("ann"), "secret1").get();
        Servers.await("XMPP login", () -> XmppManager.getInstance().connection.isAuthenticated());
        String me = AppConfig.userName;
        UserListFragment list = friendsTab(main);
        SecondUser bob = SecondUser.signUp("bob", "M");
        AddUserDialogActivity add = openAddUser(main, list);
        search(add, bob.callNumber);
        Servers.await("bob found", () -> add.findViewById(R.id.btn_add_user).isShown());
        add.findViewById(R.id.btn_add_user).performClick();
        Servers.await("bob listed", () -> names(list, 2).contains(bob.callNumber));

        // Hide: gone from the list, HIDE on the server.
        longPress(list, bob.callNumber);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_hide).performClick();
        Servers.await("bob hidden", () -> !names(list, 2).contains(bob.callNumber));
        // Status is read from me's own friend entry for bob, so the check is of the owner's side
        // on the server.
        assertEquals("HIDE", friendOf(me, bob.callNumber).getString("friendStatusCode"));

        // Settings, hidden friends: restore brings bob back as NORMAL.
        UserManageDialogActivity hidden = openManage(main, R.id.setting_menu_hide_friends);
        // Each manage row's button opens a dialog whose back-to-list option sets the friend back
        // to NORMAL.
        manageButton(hidden, bob.callNumber).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_back_to_friendlist).performClick();
        Servers.await("bob back", () -> names(list, 2).contains(bob.callNumber));
        assertEquals("NORMAL", friendOf(me, bob.callNumber).getString("friendStatusCode"));

        // Cutout after the confirmation.
        longPress(list, bob.callNumber);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_cutout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Servers.await("bob cut out", () -> !names(list, 2).contains(bob.callNumber));
        assertEquals("CUTOUT", friendOf(me, bob.callNumber).getString("friendStatusCode"));

        // Settings, cut-out friends: undo.
        UserManageDialogActivity cutout = openManage(main, R.id.setting_menu_cutout_friends);
        manageButton(cutout, bob.callNumber).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_back_to_friendlist).performClick();
        Servers.await("bob back again", () -> names(list, 2).contains(bob.callNumber));
        assertEquals("NORMAL", friendOf(me, bob.callNumber).getString("friendStatusCode"));
        bob.close();
    }

    /**
     * Clicking the tab comes first, so the fragment is attached before fragment() searches for it.
     */
    static <T> T tab(MainActivity main, int tabId, Class<T> type) {
        main.findViewById(tabId).performClick();
        return fragment(main, type);
    }

    /**
     * Returns the first attached support fragment of the given type and fails the test if none is
     * attached.
     */
    static <T> T fragment(MainActivity main, Class<T> type) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static UserListFragment friendsTab(MainActivity main) {
        return tab(main, R.id.main_tab_userlist, UserListFragment.class);
    }

    /**
     * Collects the user names of one group's children in adapter order; the result is empty if the
     * group has no children.
     */
    static List<String> names(UserListFragment list, int group) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.adapter.getChildrenCount(group); i++) {
            names.add(((UserListItem) list.adapter.getChild(group, i)).getUserName());
        }
        return names;
    }

    /** Waits for the next activity started of the given class (earlier ones are skipped). */
    static Intent started(MainActivity main, Class<?> type) {
        // A one-element array carries the matching intent out of the lambda. Every poll drains the
        // started queue, so intents of other classes are dropped and cannot be found by a later
        // call.
        Intent[] found = new Intent[1];
        Servers.await(type.getSimpleName() + " to start", () -> {
            Intent intent;
            while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static AddUserDialogActivity openAddUser(MainActivity main, UserListFragment list) {
        list.getView().findViewById(R.id.appbar_option_add).performClick();
        // The add-user dialog is started through an intent that this helper builds and sets up
        // itself.
        return Robolectric.buildActivity(AddUserDialogActivity.class, started(main, AddUserDialogActivity.class)).setup().get();
    }

    static void search(AddUserDialogActivity add, String number) {
        ((EditText) add.findViewById(R.id.search_id)).setText(number);
        add.findViewById(R.id.search_user_btn).performClick();
    }

    static boolean photoLoaded(AddUserDialogActivity add) {
        try {
            // Reads the dialog's private avatarBytes field; a non-null value means the found
            // user's photo has arrived. A missing field fails the test instead of returning false.
            java.lang.reflect.Field f = AddUserDialogActivity.class.getDeclaredField("avatarBytes");
            f.setAccessible(true);
            return f.get(add) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void longPress(UserListFragment list, String number) {
        ExpandableListView view = list.getView().findViewById(R.id.expandable_user_list);
        int row = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, names(list, 2).indexOf(number)));
        // Calls the long-click listener directly at the flat row of the friend in group 2, and
        // asserts that the listener consumed the event.
        assertTrue("long press consumed", view.getOnItemLongClickListener().onItemLongClick(view, null, row, view.getItemIdAtPosition(row)));
    }

    static UserManageDialogActivity openManage(MainActivity main, int menuId) {
        // The manage screens open from the settings tab, so that tab is selected first.
        SettingFragment settings = tab(main, R.id.main_tab_setting, SettingFragment.class);
        settings.getView().findViewById(menuId).performClick();
        return Robolectric.buildActivity(UserManageDialogActivity.class, started(main, UserManageDialogActivity.class)).setup().get();
    }

    static android.view.View manageButton(UserManageDialogActivity manage, String number) {
        ListView rows = manage.findViewById(R.id.user_container);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (number.equals(((UserListItem) rows.getAdapter().getItem(i)).getFriendItem().getFriendUserCallNumber())) {
                // The button comes from a row view that the adapter creates fresh, not from a row
                // shown on screen.
                return rows.getAdapter().getView(i, null, rows).findViewById(R.id.user_manage_button);
            }
        }
        throw new AssertionError(number + " not listed");
    }

    /** The owner's friend entry for the other user, as the server keeps it. */
    static JSONObject friendOf(String owner, String other) throws Exception {
        // Fetches the owner's friend list as the owner, by calling ApiClient.addFriend with null
        // parameters, parses it as a JSON array and returns the entry whose call number matches.
        JSONArray friends = new JSONArray(SecondUser.restAs(owner, "friend list", h -> ApiClient.addFriend(null, h)));
        for (int i = 0; i < friends.length(); i++) {
            if (other.equals(friends.getJSONObject(i).getString("friendUserCallNumber"))) {
                return friends.getJSONObject(i);
            }
        }
        throw new AssertionError(other + " not a friend of " + owner);
    }
}
