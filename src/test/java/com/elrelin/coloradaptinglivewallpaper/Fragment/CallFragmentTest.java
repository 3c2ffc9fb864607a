/*
 * Exercises the in-call screen in a live call with a partner. Before each test the user signs up,
 * the partner logs in and searches, the pager moves to the call page and setup waits until the
 * video and the partner's card show. Each action goes through click, which clicks and then calls
 * CallPartner.idle. Its effect is polled with await on what the partner has received (got), on
 * dialogs, toasts or the local database. Dialog answers go through button, and message reads the
 * latest dialog's text. After each test, end tears down the call and the main screen.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import static com.elrelin.coloradaptinglivewallpaper.Fragment.CallPartner.await;
import static com.elrelin.coloradaptinglivewallpaper.Fragment.CallPartner.button;
import static com.elrelin.coloradaptinglivewallpaper.Fragment.CallPartner.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallFragmentTest {
    /**
     * Kept so that end can tear the main screen down after the test.
     */
    private ActivityController<MainActivity> main;
    /**
     * This user's name, taken after sign-up; the partner addresses its XMPP messages and friend
     * requests to it.
     */
    private String me;
    private CallPagerFragment pager;
    private CallPartner partner;
    private View root;

    /** A call with a partner who speaks another language, up to the shown video. */
    @Before
    public void call() throws Exception {
        main = CallPartner.signUpMe();
        me = AppConfig.userName;
        pager = CallPartner.pager(main.get());
        partner = new CallPartner("F", null);
        partner.user.login();
        partner.search();
        // Page 1 is the call page, and the adapter gives its fragment at the same index.
        pager.viewPager.setCurrentItem(1);
        CallFragment call = (CallFragment) pager.pagerAdapter.getItem(1);
        root = call.rootView;
        await("the video and the partner's card", () -> root.findViewById(R.id.btn_pass).getVisibility() == View.VISIBLE
                && root.findViewById(R.id.btn_friend).getVisibility() == View.VISIBLE);
    }

    @After
    public void end() {
        CallPartner.end(main, partner);
    }

    /** Like, chat with translation, a preset phrase, an emoticon, mute, a friend request, report. */
    @Test
    public void likeChatEmoticonMuteFriendRequestAndReport() {
        click(R.id.btn_like);
        // The like reaches the partner twice: as the like icon and as a LIKE_IT message.
        await("the like", () -> partner.got("icon:like") && partner.got("\"msg_type\":" + AppConfig.MessageType.MESSAGE_TYPE_LIKE_IT.ordinal()));
        await("the like count", () -> "1".contentEquals(((TextView) root.findViewById(R.id.preview_like_count)).getText()));

        // The partner speaks another language, so translation is already switched on.
        assertTrue("translation is on for another language", root.findViewById(R.id.translate_switch).isSelected());
        ((EditText) root.findViewById(R.id.call_chat_edit_text)).setText("how are you");
        click(R.id.btn_send_message);
        await("the translated chat", () -> partner.got("how are you"));
        click(R.id.btn_chat);
        ListView phrases = root.findViewById(R.id.chatting_list);
        // Item 1 of the phrase list sends the LN_CALL_MSG1 phrase.
        phrases.performItemClick(phrases, 1, 1);
        await("the preset phrase", () -> partner.got(RuntimeEnvironment.getApplication().getString(R.string.LN_CALL_MSG1)));

        click(R.id.btn_wizard);
        click(R.id.emotion_tab);
        RecyclerView emoticons = root.findViewById(R.id.test_wizard_view);
        // A holder for position 0 is created and bound directly through the adapter, giving a
        // clickable item without a layout pass; that item sends the ec1 icon.
        RecyclerView.ViewHolder item = emoticons.getAdapter().createViewHolder(emoticons, 0);
        emoticons.getAdapter().bindViewHolder(item, 0);
        item.itemView.findViewById(R.id.wizard_item_view).performClick();
        await("the emoticon", () -> partner.got("icon:ec1"));

        click(R.id.speaker_mute_switch);
        // Muting acts on the voice-call stream, not the media stream.
        assertTrue(((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .isStreamMute(AudioManager.STREAM_VOICE_CALL));

        click(R.id.btn_friend);
        // The friend request is sent only after the confirm dialog's positive button.
        button(DialogInterface.BUTTON_POSITIVE);
        await("the friend request", () -> partner.got("\"msg_type\":" + AppConfig.MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal()));
        assertNotEquals(-25535, AppDatabase.getInstance().checkUserInTable("FriendTable", partner.user.callNumber));

        click(R.id.btn_private_chat);
        button(DialogInterface.BUTTON_POSITIVE);
        // state:1 is the private chat request and state:2 its cancellation by the negative button
        // of the waiting dialog.
        await("the private chat request", () -> partner.got("state:1"));
        button(DialogInterface.BUTTON_NEGATIVE);
        await("the request cancelled", () -> partner.got("state:2"));

        click(R.id.report_btn);
        // Picking a reason sends the report at once, with no further dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.report_reason_video).performClick();
        await("the report sent", () -> RuntimeEnvironment.getApplication().getString(R.string.LN_CALL_REPORT_RESULT)
                .equals(ShadowToast.getTextOfLatestToast()));
        // A report also ends the call, so the partner's session closes.
        await("the reported partner left", () -> partner.closed);
    }

    /** The partner's friend and private chat requests, and answers, reach this call. */
    @Test
    public void partnersRequestsAreAnswered() throws Exception {
        click(R.id.btn_private_chat);
        button(DialogInterface.BUTTON_POSITIVE);
        await("the private chat request", () -> partner.got("state:1"));
        // The partner answers over XMPP with ACCEPT and the text yes, which shows in a dialog.
        partner.user.xmpp.sendPrivateChatMessage(me, "yes", AppConfig.FriendRequestState.ACCEPT.ordinal());
        await("the answer", () -> ShadowDialog.getLatestDialog().isShowing() && message().equals("yes"));
        button(DialogInterface.BUTTON_POSITIVE);
        // Once private chat is on, the report button is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.report_btn).getVisibility());

        String privateChat = "\"msg_type\":" + AppConfig.MessageType.MESSAGE_TYPE_PRIVATE_CHAT.ordinal();
        // On the partner's session, 1 asks for private chat and 2 withdraws the request; the
        // dialog names the partner's call number and closes on withdrawal.
        partner.session.sendMessage(1, "");
        await("the partner's request", () -> ShadowDialog.getLatestDialog().isShowing() && message().contains(partner.user.callNumber));
        button(DialogInterface.BUTTON_NEGATIVE);
        // Both the PRIVATE_CHAT type and the IGNORE sub_type must have reached the partner.
        await("the refusal", () -> partner.got(privateChat, "\"sub_type\":" + AppConfig.FriendRequestState.IGNORE.ordinal()));
        partner.session.sendMessage(1, "");
        await("the partner's request", () -> ShadowDialog.getLatestDialog().isShowing());
        partner.session.sendMessage(2, "");
        await("the request withdrawn", () -> !ShadowDialog.getLatestDialog().isShowing());
        partner.session.sendMessage(1, "");
        await("the partner's request", () -> ShadowDialog.getLatestDialog().isShowing());
        button(DialogInterface.BUTTON_POSITIVE);
        await("the consent", () -> partner.got(privateChat, "\"sub_type\":" + AppConfig.FriendRequestState.ACCEPT.ordinal()));

        // The request is made on the server first and then announced over XMPP; the dialog starts
        // with the message text.
        partner.user.rest("the friend request", h -> ApiClient.sendFriendRequest(me, h));
        partner.user.xmpp.sendAddFriendMessage(me, "be my friend", AppConfig.FriendAction.REQ.ordinal());
        await("the friend request", () -> ShadowDialog.getLatestDialog().isShowing() && message().startsWith("be my friend"));
        button(DialogInterface.BUTTON_POSITIVE);
        await("the friend accepted", () -> partner.got("\"msg_type\":" + AppConfig.MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal(),
                "\"sub_type\":" + AppConfig.FriendAction.ACCEPT.ordinal()));
        // Accepting makes the partner a NORMAL friend in the local database.
        assertEquals("NORMAL", AppDatabase.getInstance().getFriend(partner.user.callNumber).getFriendStatusCode());

        // A second user, outside the call, shows that a refused request is stored as IGNORE in the
        // local friend table.
        SecondUser other = SecondUser.register("other", "M", "ko").login();
        other.rest("the other request", h -> ApiClient.sendFriendRequest(me, h));
        other.xmpp.sendAddFriendMessage(me, "me too", AppConfig.FriendAction.REQ.ordinal());
        await("the other request", () -> ShadowDialog.getLatestDialog().isShowing() && message().startsWith("me too"));
        button(DialogInterface.BUTTON_NEGATIVE);
        await("the request ignored", () -> AppDatabase.getInstance().getFriend(other.callNumber).getRelationStatus()
                == AppConfig.FriendAction.IGNORE.ordinal());
    }

    private void click(int id) {
        // Idling after each click runs what the click posted before the caller checks its effect.
        root.findViewById(id).performClick();
        CallPartner.idle();
    }

    /** The partner's card loads the flag of a country code with an i ("it") under a Turkish locale. */
    @Test
    public void partnersCardLoadsTheFlagOfACountryWithAnIUnderATurkishLocale() throws Throwable {
        CallFragment call = (CallFragment) pager.pagerAdapter.getItem(1);
        ImageView flag = root.findViewById(R.id.preview_profile_region_flag);
        // Clearing drops the flag load done at setup, so awaitGlideLoad sees a load started under
        // the Turkish locale.
        Glide.clear(flag);
        UserInfo partnerInfo = call.userInfo;
        partnerInfo.setCountryCode("it");
        Users.inTurkish(() -> {
            // The code is changed on the fragment's own UserInfo, and onUserInfoLoaded rebuilds
            // the card from it inside the locale switch.
            call.onUserInfoLoaded(partnerInfo);
            Users.awaitGlideLoad(flag);
        });
    }
}
