/*
 * Checks the chat list tab against live servers. A second user sends chats over XMPP, and the test
 * waits for the room row, its last message, its unread count and the tab badge. Clicking the room
 * must start ChatDialogActivity for that user. The test builds that activity from the captured
 * intent, and opening it clears the badge; a new message then lands in its list without a toast. A
 * long press and confirmation must remove the room from the adapter and from the local database.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.ChatDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomFragmentTest {

    @Test
    public void roomsShowLastMessageAndBadgeOpenChatAndDeleteOnLongPress() throws Exception {
        MainActivity main = Users.signUpToMain(Users.newEmail("ann"), "secret1").get();
        // Chats travel over XMPP, so the login must finish before the other user sends.
        Servers.await("XMPP login", () -> XmppManager.getInstance().connection.isAuthenticated());
        ChatRoomFragment rooms = UserListFragmentTest.tab(main, R.id.main_tab_chatlist, ChatRoomFragment.class);
        TextView badge = main.findViewById(R.id.main_tab_chatlist_badge);
        SecondUser bob = SecondUser.signUp("bob", "M");
        bob.sendChat(AppConfig.userName, "one");
        // The sender's room must appear at index 0.
        Servers.await("first chat", () -> rooms.adapter.indexOfUser(bob.callNumber) == 0);
        bob.sendChat(AppConfig.userName, "two");
        Servers.await("second chat", () -> "two".equals(rooms.adapter.getItem(0).message));
        // Both messages count as unread, since the room has not been opened.
        assertEquals(2, rooms.adapter.getItem(0).unreadCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        // Opening the room opens the chat screen, which clears the badge and takes new messages.
        ListView list = rooms.getView().findViewById(R.id.chatting_room_list);
        // Position 0 stands for a tap on the first room.
        list.performItemClick(null, 0, 0);
        Intent open = UserListFragmentTest.started(main, ChatDialogActivity.class);
        assertEquals(bob.callNumber, open.getStringExtra("userCallNumber"));
        // The started intent is only recorded, so the test builds the chat activity from it to
        // open the screen.
        ChatDialogActivity chat = Robolectric.buildActivity(ChatDialogActivity.class, open).setup().get();
        assertEquals(View.GONE, badge.getVisibility());
        ListView messages = chat.findViewById(R.id.chat_listview);
        int shown = messages.getAdapter().getCount();
        // Toast count before the new message, so the test can check that an open chat shows no
        // toast.
        int toasts = ShadowToast.shownToastCount();
        bob.sendChat(AppConfig.userName, "three");
        Servers.await("message in the open chat", () -> messages.getAdapter().getCount() == shown + 1);
        assertEquals(toasts, ShadowToast.shownToastCount());

        // Long press, confirm: the room and its messages are gone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmation's work is posted, so the looper runs it before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, rooms.adapter.indexOfUser(bob.callNumber));
        // After the deletion, both the LastChatHistory row check and the first 50 messages of the
        // chat history must show nothing left for the sender.
        assertEquals(-25535, AppDatabase.getInstance().checkUserInTable("LastChatHistory", bob.callNumber));
        assertTrue(AppDatabase.getInstance().getChatHistory(0, 50, bob.callNumber).isEmpty());
        bob.close();
    }
}
