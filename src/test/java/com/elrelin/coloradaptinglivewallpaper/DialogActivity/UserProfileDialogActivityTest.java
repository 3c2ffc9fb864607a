/*
 * Checks a friend's profile dialog against a live peer, a SecondUser whose XMPP messages and
 * server records the test reads back. Each test first reaches a friendship state through
 * ChatDialogActivityTest helpers. It then opens the profile with open, which builds the Intent the
 * friend list uses, and checks what each button does to the peer, the server, the local friend
 * table and the started activities. The first test ends with MainActivity.instance set to null,
 * showing that the message button still closes the profile when there is no main screen.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserProfileDialogActivityTest {

    /** Opens the profile the way the friend list does. */
    static UserProfileDialogActivity open(SecondUser peer) {
        // The call number keys the friend record that the profile shows.
        Intent intent = new Intent(MainActivity.getInstance(), UserProfileDialogActivity.class)
                .putExtra("userCallNumber", peer.callNumber).putExtra("isHistory", false);
        return Robolectric.buildActivity(UserProfileDialogActivity.class, intent).setup().get();
    }

    static String status(SecondUser peer) {
        // Reads the status from the local database, so it reflects what the profile stored, not
        // what the server holds.
        return AppDatabase.getInstance().getFriend(peer.callNumber).getFriendStatusCode();
    }

    @Test
    public void likesCallsFavouritesAndOpensTheChatOfAFriend() throws Exception {
        SecondUser peer = ChatDialogActivityTest.startWithPeer(true);
        ChatDialogActivityTest.requestFriendship(peer);
        // Approving the request in the chat and waiting for the peer's add-friend message makes
        // the two friends before the profile opens; the call check below depends on that.
        ChatDialogActivityTest.openChat(peer).findViewById(R.id.chat_approval).performClick();
        peer.await(AppConfig.MessageType.MESSAGE_TYPE_ADD_FRIEND, -1);
        UserProfileDialogActivity profile = open(peer);

        // like: counted by the server, and the peer is told over XMPP
        profile.findViewById(R.id.btn_like).performClick();
        // The peer is told over XMPP with sub_type set to the ordinal of ADDED.
        assertEquals(AppConfig.ContactEventType.ADDED.ordinal(), peer.await(AppConfig.MessageType.MESSAGE_TYPE_LIKE_IT, -1).getInt("sub_type"));
        // The server counts exactly 1, since this is the first like.
        assertEquals(1, new JSONObject(peer.rest("the like count", h -> ApiClient.getUser(peer.callNumber, h))).getInt("likeItCount"));

        // call a friend: the direct call starts as caller
        profile.findViewById(R.id.call_btn).performClick();
        Intent call = shadowOf(profile).getNextStartedActivity();
        assertEquals(DirectCallActivity.class.getName(), call.getComponent().getClassName());
        // The direct call starts as Caller, aimed at the peer's call number.
        assertEquals("Caller", call.getStringExtra("type"));
        assertEquals(peer.callNumber, call.getStringExtra("userCallNumber"));

        // favourite (local)
        profile.findViewById(R.id.profile_favorite).performClick();
        assertTrue(profile.findViewById(R.id.profile_favorite).isSelected());
        // Favourite is only local: it shows as the button's selected state and the FAVORITES
        // status in the database.
        assertEquals("FAVORITES", status(peer));

        // message: MainActivity opens the chat (2020) and the profile closes
        profile.findViewById(R.id.message_btn).performClick();
        ShadowActivity.IntentForResult chat;
        // The main screen may have started other activities for a result, so requests are skipped
        // until the one with code 2020; a null ends the loop and then fails on the next line.
        do {
            chat = shadowOf(MainActivity.getInstance()).getNextStartedActivityForResult();
        } while (chat != null && chat.requestCode != 2020);
        assertEquals(ChatDialogActivity.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals(peer.callNumber, chat.intent.getStringExtra("userCallNumber"));
        assertTrue(profile.isFinishing());

        // message with no MainActivity: no chat, the profile still closes
        UserProfileDialogActivity alone = open(peer);
        // Clearing the static instance after this profile opened leaves the message button with no
        // main screen to open the chat.
        MainActivity.instance = null;
        alone.findViewById(R.id.message_btn).performClick();
        assertTrue(alone.isFinishing());
    }

    @Test
    public void refusesCallToNonFriendAndSecondLikeAndHidesOrCutsOut() throws Exception {
        SecondUser peer = ChatDialogActivityTest.startWithPeer(true);
        ChatDialogActivityTest.requestFriendship(peer);
        // The friendship is only requested here, never approved, so the call is refused.
        UserProfileDialogActivity profile = open(peer);

        shadowOf(profile).clearNextStartedActivities();
        profile.findViewById(R.id.call_btn).performClick();
        assertEquals(profile.getString(R.string.LN_CHAT_CANNOT_CALL), ShadowToast.getTextOfLatestToast());
        // Null shows that the refused call started nothing.
        assertNull(shadowOf(profile).getNextStartedActivity());

        profile.findViewById(R.id.btn_like).performClick();
        peer.await(AppConfig.MessageType.MESSAGE_TYPE_LIKE_IT, -1);
        // The second like is sent only after the first reached the peer; the already-liked toast
        // comes back later, so it is polled.
        profile.findViewById(R.id.btn_like).performClick();
        String already = profile.getString(R.string.LN_CALL_ALLREADY_LIKEIT);
        Servers.await("the already-liked message", () -> already.equals(ShadowToast.getTextOfLatestToast()));

        // state dialog: hide sends HIDE and closes the profile
        profile.findViewById(R.id.show_user_status_dialog).performClick();
        // Hide closes the profile at once, while the HIDE status reaches the database later, hence
        // the poll.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_hide).performClick();
        assertTrue(profile.isFinishing());
        Servers.await("the hidden state", () -> "HIDE".equals(status(peer)));

        // cutout, once confirmed, sends CUTOUT and closes the profile
        UserProfileDialogActivity again = open(peer);
        again.findViewById(R.id.show_user_status_dialog).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_cutout).performClick();
        // Cutout asks for confirmation before sending, and confirm accepts that dialog.
        ChatDialogActivityTest.confirm();
        assertTrue(again.isFinishing());
        Servers.await("the cutout state", () -> "CUTOUT".equals(status(peer)));
    }

    /** A friend whose country code has an i ("it") still gets its flag loaded under a Turkish locale. */
    @Test
    public void loadsTheFlagOfACountryWithAnIUnderATurkishLocale() throws Throwable {
        SecondUser peer = ChatDialogActivityTest.startWithPeer(true);
        ChatDialogActivityTest.requestFriendship(peer);
        // The peer's country is stored before the profile opens, so the flag is built from it.
        Users.storeCountry(peer.callNumber, "it");
        Users.inTurkish(() -> Users.awaitGlideLoad(open(peer).findViewById(R.id.profile_region_flag)));
    }
}
