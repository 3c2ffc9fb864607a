/*
 * Exercises ChatDialogActivity with a second user as the peer. It covers accepting or rejecting a
 * friend request from the chat, text both ways, translation, sending and receiving images, the
 * alarm switch, leaving with and without cutout, paging history, deleting a message, and loading a
 * flag under a Turkish locale. startWithPeer signs the user into MainActivity, waits for XMPP and
 * logs the peer in; requestFriendship files the peer's request; openChat starts the chat for the
 * peer's call number. peer.await reads an XMPP message of a given type that the app sent, and
 * shows scans the chat adapter for a matching row. The history test skips the servers and fills
 * AppDatabase directly.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.dialog.FullImageDialog;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.network.FileTransferClient;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChatDialogActivityTest {

    /** Signs the user up into MainActivity and a peer up (in the user's language or another), and waits for the user's XMPP login. */
    static SecondUser startWithPeer(boolean sameLanguage) throws Exception {
        Users.signUpToMain(Users.newEmail("me"), "secret1");
        Servers.await("the XMPP login", () -> XmppManager.getInstance().isConnected()
                && XmppManager.getInstance().connection.isAuthenticated());
        // The peer's language is either the user's, or fr, or de when the user's is fr, so in the
        // second case it always differs from the user's.
        return SecondUser.register("peer", "F", sameLanguage ? AppConfig.languageCode : "fr".equals(AppConfig.languageCode) ? "de" : "fr").login();
    }

    /** The peer asks for friendship (REST + XMPP, as the add-user screen does); the app files the request. */
    static void requestFriendship(SecondUser peer) {
        String me = AppConfig.userName;
        peer.rest("the friend request", h -> ApiClient.sendFriendRequest(me, h));
        peer.xmpp.sendAddFriendMessage(me, "be my friend", AppConfig.FriendAction.REQ.ordinal());
        // A REQ sent by the peer is filed on this side as RECV, which is what the wait checks.
        Servers.await("the friend request", () ->
                AppDatabase.getInstance().getRelationStatus(peer.callNumber) == AppConfig.FriendAction.RECV.ordinal());
    }

    static ChatDialogActivity openChat(SecondUser peer) {
        // MainActivity's instance serves as the intent's context, as when the chat is opened from
        // the main screen.
        Intent intent = new Intent(MainActivity.getInstance(), ChatDialogActivity.class).putExtra("userCallNumber", peer.callNumber);
        return Robolectric.buildActivity(ChatDialogActivity.class, intent).setup().get();
    }

    static boolean shows(ChatDialogActivity chat, boolean received, int type, String msg) {
        for (int i = 0; i < chat.chatAdapter.getCount(); i++) {
            ChatContent row = chat.chatAdapter.getItem(i);
            // A row matches on direction, type and exact message text.
            if (row.isRecved() == received && row.getType() == type && msg.equals(row.getMsg())) {
                return true;
            }
        }
        return false;
    }

    /**
     * AppConfig.downloadDirectory and FileProvider's roots are fixed when first used, but Robolectric
     * gives each test its own external storage: keep the first one, as a device does.
     */
    static void keepExternalStorage() {
        // The parent of downloadDirectory is the external storage first used in the run; setting
        // it again keeps the paths fixed at that time valid.
        ShadowEnvironment.setExternalStorageDirectory(new File(AppConfig.downloadDirectory).getParentFile().toPath());
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File jpeg(int width, int height) throws Exception {
        File file = File.createTempFile("pick", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap of the given size is JPEG-encoded at quality 90 into a temp file.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void acceptsFriendChatsBothWaysAndSendsAndReceivesImages() throws Exception {
        keepExternalStorage();
        SecondUser peer = startWithPeer(true);
        String me = AppConfig.userName;
        requestFriendship(peer);
        ChatDialogActivity chat = openChat(peer);
        // The request's text appears in the chat as a received row.
        assertTrue(shows(chat, true, 10, "be my friend"));

        // accept the request from the chat: server, local relation, and the peer is told
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_addfriend_view).getVisibility());
        chat.findViewById(R.id.chat_approval).performClick();
        JSONObject accept = peer.await(AppConfig.MessageType.MESSAGE_TYPE_ADD_FRIEND, -1);
        // The peer receives ACCEPT as the sub_type, and the local relation becomes ACCEPT too.
        assertEquals(AppConfig.FriendAction.ACCEPT.ordinal(), accept.getInt("sub_type"));
        assertEquals(AppConfig.FriendAction.ACCEPT.ordinal(), AppDatabase.getInstance().getRelationStatus(peer.callNumber));

        // text both ways while the chat is open
        ((EditText) chat.findViewById(R.id.chat_edit_text)).setText("hello");
        chat.findViewById(R.id.btn_send_message).performClick();
        assertEquals("hello", peer.await(AppConfig.MessageType.MESSAGE_TYPE_CHAT, -1).getString("msg"));
        peer.sendChat(me, "hi back");
        Servers.await("the peer's text in the chat", () -> shows(chat, true, 10, "hi back"));
        // the wake popup shows it in a toast
        Robolectric.buildActivity(WakePopup.class, new Intent().putExtra("userCallNumber", peer.callNumber).putExtra("msg", "hi back")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi back", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.chat_msg)).getText().toString());

        // send an image: pick -> resize -> upload -> file message to the peer, who can download it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        // Old started intents are cleared so the next one read is the image picker.
        shadowOf(chat).clearNextStartedActivities();
        chat.findViewById(R.id.bound_content_send).performClick();
        chat.findViewById(R.id.send_content_image).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // A 1600x1200 JPEG, 1,920,000 pixels, is returned as the picked image.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(1600, 1200))));
        JSONObject file = peer.await(AppConfig.MessageType.MESSAGE_TYPE_FILE, -1);
        assertEquals(AppConfig.TransferType.TRANS_TYPE_IMAGE.ordinal(), file.getInt("sub_type"));
        String uuid = file.getString("msg");
        byte[] sent = SecondUser.bytes("the sent file", h -> FileTransferClient.downloadFile(uuid, h));
        Bitmap resized = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // 1,920,000 pixels is above the 1,024,000 limit, so the app must have scaled the image
        // down before uploading it.
        assertTrue("resized to about a megapixel", resized.getWidth() * resized.getHeight() <= 1024000);

        // receive one: the app downloads it, shows it, and a tap opens it full size
        RequestParams upload = new RequestParams();
        upload.put("file", jpeg(64, 48));
        // A 64x48 image is uploaded as the peer, and its fileUUID is sent in an image file
        // message.
        String received = new JSONObject(peer.rest("the upload", h -> FileTransferClient.uploadFile(upload, h))).getString("fileUUID");
        peer.xmpp.sendFileMessage(me, AppConfig.TransferType.TRANS_TYPE_IMAGE.ordinal(), received, "photo", null);
        // The received row carries the uuid as its message, and the file is stored in
        // contentDirectory under that name.
        Servers.await("the peer's image in the chat", () -> shows(chat, true, 11, received));
        assertTrue(new File(AppConfig.contentDirectory, received).exists());
        ListView list = chat.findViewById(R.id.chat_listview);
        // The row's view is built through the adapter and its container tapped, which opens
        // FullImageDialog on the stored file.
        chat.chatAdapter.getView(chat.chatAdapter.getCount() - 1, null, list).findViewById(R.id.chat_item_text_container).performClick();
        FullImageDialog full = (FullImageDialog) ShadowDialog.getLatestDialog();
        assertNotNull(full);
        assertEquals(new File(AppConfig.contentDirectory, received).getPath(), full.imagePath);
        // save to Downloads, and share through the app's FileProvider
        full.findViewById(R.id.download_Button).performClick();
        // Download copies the image into downloadDirectory with a .jpg suffix added to the uuid.
        assertTrue(new File(AppConfig.downloadDirectory, received + ".jpg").exists());
        shadowOf(chat).clearNextStartedActivities();
        full.findViewById(R.id.share_button).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT; its stream must be a content
        // URI that the resolver can open and read.
        Intent share = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue(chat.getContentResolver().openInputStream(stream).read() >= 0);
    }

    @Test
    public void translatesRejectsRefusesFilesSetsAlarmAndLeavesWithCutout() throws Exception {
        SecondUser peer = startWithPeer(false);
        requestFriendship(peer);
        ChatDialogActivity chat = openChat(peer);
        Switch translate = chat.findViewById(R.id.translate_switch);
        // A peer with another language makes the translate switch both enabled and on.
        assertTrue("other language: translation on", translate.isEnabled() && translate.isChecked());

        // reject from the chat: server, local relation, and the peer is told
        chat.findViewById(R.id.chat_disapproval).performClick();
        // Rejecting sends IGNORE to the peer and stores IGNORE locally.
        assertEquals(AppConfig.FriendAction.IGNORE.ordinal(), peer.await(AppConfig.MessageType.MESSAGE_TYPE_ADD_FRIEND, -1).getInt("sub_type"));
        assertEquals(AppConfig.FriendAction.IGNORE.ordinal(), AppDatabase.getInstance().getRelationStatus(peer.callNumber));

        // text goes out through the Translate stand-in (which answers it unchanged)
        ((EditText) chat.findViewById(R.id.chat_edit_text)).setText("bonjour");
        chat.findViewById(R.id.btn_send_message).performClick();
        assertEquals("bonjour", peer.await(AppConfig.MessageType.MESSAGE_TYPE_CHAT, -1).getString("msg"));

        // no friend: a picked image is refused
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        shadowOf(chat).clearNextStartedActivities();
        chat.findViewById(R.id.bound_content_send).performClick();
        chat.findViewById(R.id.send_content_image).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(40, 30))));
        // The rejected peer is not a friend, so the picked image is refused with the cannot-send
        // toast.
        assertEquals(chat.getString(R.string.LN_CHAT_CANNOT_SEND_FILE), ShadowToast.getTextOfLatestToast());

        // alarm off: the server takes it, then the friend row
        Switch alarm = chat.findViewById(R.id.alarm_switch);
        assertTrue(alarm.isChecked());
        alarm.performClick();
        // The friend row stores the alarm as the string false.
        Servers.await("the alarm setting", () -> "false".equals(AppDatabase.getInstance().getFriend(peer.callNumber).getAlarm()));

        // leave with cutout: result 2022, and the main screen cuts the friend out
        chat.findViewById(R.id.slide_menu_back_with_cutout).performClick();
        confirm();
        assertTrue(chat.isFinishing());
        // 2022 is the result code for leaving, with or without cutout; after the cutout leave the
        // friend row's status becomes CUTOUT.
        assertEquals(2022, shadowOf(chat).getResultCode());
        Servers.await("the cutout", () -> "CUTOUT".equals(AppDatabase.getInstance().getFriend(peer.callNumber).getFriendStatusCode()));
    }

    @Test
    public void pagesHistoryDeletesOnLongPressAndLeaves() {
        // No sign-up here: the database is opened directly, and a user and an accepted friend are
        // inserted.
        AppDatabase.init(RuntimeEnvironment.getApplication());
        AppConfig.languageCode = "en";
        UserInfo user = new UserInfo();
        user.setUserCallNumber("20000001");
        user.setUserName("Ann");
        user.setGenderCode("F");
        user.setCountryCode("US");
        user.setLanguageCode("en");
        user.setTimezone("UTC");
        AppDatabase.getInstance().insertUser(user);
        AppDatabase.getInstance().insertFriend(new FriendItem("20000001", user, "NORMAL", "true",
                AppConfig.FriendAction.ACCEPT.ordinal(), null));
        ChatContent row = null;
        // Sixty rows m0 to m59, alternating received and sent, one minute apart.
        for (int i = 0; i < 60; i++) {
            row = new ChatContent(i % 2 == 0, 10, "m" + i, String.format("2024-01-01 10:%02d:00.000", i));
            AppDatabase.getInstance().insertChat("20000001", row);
        }
        // The last chat points to m59, the newest row.
        AppDatabase.getInstance().insertLastChat("20000001", row);
        ActivityController<ChatDialogActivity> controller = Robolectric.buildActivity(ChatDialogActivity.class,
                new Intent().putExtra("userCallNumber", "20000001")).create().start().postCreate(null);
        ChatDialogActivity chat = controller.get();
        assertEquals("first page: the newest 50", 50, chat.chatAdapter.getCount());
        // The newest 50 of 60 rows are m10 to m59, so the first row is m10.
        assertEquals("m10", chat.chatAdapter.getItem(0).getMsg());

        // scrolling to the top loads the older rows above, in order
        controller.resume().visible();
        ListView list = chat.findViewById(R.id.chat_listview);
        // Selecting position 0 scrolls to the top, which loads the remaining 10 older rows above.
        list.setSelection(0);
        Servers.await("the older page", () -> chat.chatAdapter.getCount() == 60);
        assertEquals("m0", chat.chatAdapter.getItem(0).getMsg());
        assertEquals("m59", chat.chatAdapter.getItem(59).getMsg());

        // long-press the newest message, delete: gone from the list and the database, last chat moves back
        chat.chatAdapter.getView(59, null, list).findViewById(R.id.chat_item_text_container).performLongClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.item_container);
        // The first option deletes the message.
        options.performItemClick(null, 0, 0);
        assertEquals(59, chat.chatAdapter.getCount());
        assertEquals(59, AppDatabase.getInstance().getChatHistory(0, 100, "20000001").size());
        // With m59 gone, the last chat moves back to m58.
        assertEquals("m58", AppDatabase.getInstance().getLastChats().get("20000001").getMsg());

        // leave: result 2022 for the main screen
        chat.findViewById(R.id.slide_menu_back_btn).performClick();
        confirm();
        assertTrue(chat.isFinishing());
        assertEquals(2022, shadowOf(chat).getResultCode());
    }

    /** The chat with a peer whose country code has an i ("it") loads the flag under a Turkish locale. */
    @Test
    public void loadsTheFlagOfACountryWithAnIUnderATurkishLocale() throws Throwable {
        SecondUser peer = startWithPeer(true);
        requestFriendship(peer);
        // The peer's stored country is it, whose i changes case differently under a Turkish
        // locale, and the flag must still load.
        Users.storeCountry(peer.callNumber, "it");
        Users.inTurkish(() -> Users.awaitGlideLoad(openChat(peer).findViewById(R.id.chat_profile_country_image)));
    }
}
