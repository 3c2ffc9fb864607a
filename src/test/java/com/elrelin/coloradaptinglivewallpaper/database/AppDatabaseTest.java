/*
 * Checks AppDatabase, the singleton local store, through the calls the app makes for users, chats,
 * call entries, last-chat summaries, friends and a schema upgrade. open initialises the singleton
 * with the application and empties every table, so each test starts with no rows whatever order
 * the tests run in. The user helper fixes every profile field except number, name and birth year,
 * so an update can be checked field by field.
 */
package com.elrelin.coloradaptinglivewallpaper.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/** The local tables that login, chat, call history and friend lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    private AppDatabase db;

    @Before
    public void open() {
        // init runs before getInstance, and clearAllTables drops rows that earlier tests left in
        // the same database.
        AppDatabase.init(RuntimeEnvironment.getApplication());
        db = AppDatabase.getInstance();
        db.clearAllTables();
    }

    @Test
    public void updateUserChangesAStoredUserAndSkipsOneWithoutARow() {
        db.insertUser(user("100", "Kim", "1990"));
        // The update brings a new name and birth year, but the assertions expect the stored birth
        // year 1990 to stay.
        db.updateUser("100", user("100", "Lee", "2001"));
        UserInfo stored = db.getUser("100");
        assertEquals("Lee", stored.getUserName());
        assertEquals("7", stored.getLikeItCount());
        assertEquals("birthYear is kept", "1990", stored.getBirthYear());

        // MainActivity and the login sync update the own number without checking for a row.
        db.updateUser("200", user("200", "Park", "1995"));
        // Updating a number that has no row inserts nothing. checkUserInTable then gives the
        // negative value for that number and the positive value for the stored one.
        assertNull(db.getUser("200"));
        assertEquals(-25535, db.checkUserInTable("UserTable", "200"));
        assertEquals(25535, db.checkUserInTable("UserTable", "100"));
    }

    @Test
    public void chatHistoryMergesCallsPagesNewestFirstAndLastChatKeepsOneEntry() {
        ChatContent first = new ChatContent(true, 10, "first", "2024-01-01 10:00:00.000");
        db.insertChat("100", first);
        db.insertChat("100", new ChatContent(false, 10, "second", "2024-01-01 10:01:00.000"));
        // The call entry goes into the same history as the chats for number 100, while the chat
        // for 300 must never appear in that history.
        db.insertDirectCall("100", "room1", "2024-01-01 10:02:00.000", "00:42", false);
        db.insertChat("300", new ChatContent(true, 10, "elsewhere", "2024-01-01 10:03:00.000"));

        // getChatHistory takes an offset and a count. The first page of two holds the second chat
        // and then the call entry, which reads back as type 17 with its duration as the message.
        // Offset 2 leaves only the first chat.
        ArrayList<ChatContent> newest = db.getChatHistory(0, 2, "100");
        assertEquals(2, newest.size());
        assertEquals("second", newest.get(0).getMsg());
        assertFalse(newest.get(0).isRecved());
        assertEquals(17, newest.get(1).getType());
        assertEquals("00:42", newest.get(1).getMsg());
        ArrayList<ChatContent> older = db.getChatHistory(2, 2, "100");
        assertEquals(1, older.size());
        assertEquals("first", older.get(0).getMsg());

        db.insertLastChat("100", first);
        // insertLastChat followed by updateLastChat on the same number leaves one summary row,
        // holding the later message.
        db.updateLastChat("100", newest.get(0));
        HashMap<String, ChatContent> last = db.getLastChats();
        assertEquals(1, last.size());
        assertEquals("second", last.get("100").getMsg());
    }

    @Test
    public void friendsJoinTheirUserRowAndUpdatesChangeTheSameRow() {
        db.insertUser(user("100", "Kim", "1990"));
        // The alarm is given as null here, and the assertions expect the stored row to read back
        // "true".
        FriendItem friend = new FriendItem("100", null, "NORMAL", null, 4, "2024-01-01 10:00:00");
        db.insertFriend(friend);
        // Friend 400 has no user row, so it is left out of the joined map but still counted by
        // getFriends and found by getFriend.
        db.insertFriend(new FriendItem("400", null, "NORMAL", "false", 1, "2024-01-01 10:00:00"));
        friend.setFriendStatusCode("CUTOUT");
        db.updateFriend(friend);
        // updateRelationStatus changes the row that updateFriend just wrote, and both changes must
        // show in the joined result.
        db.updateRelationStatus("100", 5);

        HashMap<String, FriendItem> joined = db.getFriendsWithUsers();
        assertEquals(1, joined.size());
        FriendItem stored = joined.get("100");
        assertEquals("Kim", stored.getFriendUser().getUserName());
        assertEquals("CUTOUT", stored.getFriendStatusCode());
        assertEquals(5, stored.getRelationStatus());
        assertEquals("a missing alarm is stored on", "true", stored.getAlarm());
        assertEquals(2, db.getFriends().size());
        assertTrue(db.getFriend("400") != null && db.getFriend("500") == null);
    }

    @Test
    public void usersAreReadAfterTheUpgradeThatDropsLikeItCount() {
        // Reshapes the tables by dropping two and creating an image table, so that onUpgrade from
        // 5 to 6 runs over this layout.
        SQLiteDatabase sql = db.getWritableDatabase();
        sql.execSQL("DROP TABLE UserLikeItTable");
        sql.execSQL("DROP TABLE FilterItemTable");
        sql.execSQL("CREATE TABLE HistoryImgTable (userCallNumber TEXT, profileImg BLOB)");
        db.onUpgrade(sql, 5, 6);
        // getColumnIndex gives -1 for a missing column, so the upgraded UserTable has no
        // likeItCount, yet insertUser and getUser still work.
        assertEquals(-1, sql.rawQuery("SELECT * FROM UserTable;", null).getColumnIndex("likeItCount"));
        db.insertUser(user("100", "Kim", "1990"));
        assertEquals("Kim", db.getUser("100").getUserName());
    }

    private static UserInfo user(String number, String name, String birthYear) {
        return new UserInfo(number, name, birthYear, "F", "KR", "7", "ko", "Asia/Seoul", "USE",
                "2024-01-01 10:00:00", null, "2024-01-01 10:00:00");
    }
}
