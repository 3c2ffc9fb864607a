/*
 * Stores the app's local copy of users, friends, match history, profile images, chats, call
 * records, sync dates and filter items in one SQLite file, and reads them back as model objects.
 * init builds a single helper instance, which getInstance then shares, so every caller works over
 * one open connection. Reads run raw queries and copy each row's columns into UserInfo,
 * FriendItem, HistoryItem or ChatContent objects. Writes wrap each change in its own transaction
 * and print and swallow most failures. onCreate builds the version 6 schema for a new file, while
 * onUpgrade walks an older file forward, ending in migrateTables, which rebuilds the user and
 * history tables.
 */
package com.elrelin.coloradaptinglivewallpaper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;
import com.elrelin.coloradaptinglivewallpaper.Model.FilterItemElement;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Model.HistoryItem;
import com.elrelin.coloradaptinglivewallpaper.Model.LikeItModel;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AppDatabase extends SQLiteOpenHelper {


    /**
     * The shared helper. It is volatile so that a thread seeing it non-null in init's first check
     * also sees the fully built object. It stays null until init succeeds.
     */
    private static volatile AppDatabase instance;
    /**
     * Values that updateSyncDate writes as updateDate, one per SyncKey name. Nothing in this class
     * assigns them, so each write stores whatever the field holds at that moment, null included.
     */
    public static String friendSyncKey, beCutoutSyncKey
            , serverSyncKey, countryFilterSyncKey
            , tokenInfoSyncKey, friendInfoSyncKey
            , myInfoSyncKey, deviceTokenSyncKey
            , friendLikeItSyncKey, itemOverlaySyncKey
            , itemStickerSyncKey, itemTimeStickerSyncKey
            , itemEmoticonSyncKey;

    /**
     * Names used as the tableName key of the SyncDate table. updateSyncDate compares its argument
     * with each name() and picks the static field of the matching name, so a new entry here needs
     * both a field and a branch there to get a date.
     */
    public enum SyncKey {FRIEND, BE_CUTOUT, SERVER, COUNTRY_FILTER, TOKEN_INFO, FRIEND_INFO, MY_INFO, DEVICE_TOKEN, FRIEND_LIKE_IT, ITEM_OVERLAY, ITEM_STICKER, ITEM_TIME_STICKER, ITEM_EMOTICON}

    /**
     * The data sets that the login sync fetches and finishes, one by one, before the main screen
     * opens. Each name equals the SyncKey of the same meaning.
     */
    public enum SyncType {FRIEND, BE_CUTOUT, SERVER, COUNTRY_FILTER, TOKEN_INFO, FRIEND_INFO, MY_INFO, FRIEND_LIKE_IT}


    /**
     * Private, so the only instance comes from init. The name handed to SQLiteOpenHelper is a full
     * path, so the file lives in the app's files directory rather than the default databases
     * directory.
     */
    private AppDatabase(Context context, String dbFilePath) {
        // Schema version 6. A new file is built by onCreate, and a file stored with a lower
        // version is passed to onUpgrade on first open. Raising this number needs a matching case
        // in onUpgrade.
        super(context, dbFilePath, null, 6);
    }

    /**
     * Returns null until init has run and succeeded. Every method below is reached through this
     * instance.
     */
    public static AppDatabase getInstance() {
        return instance;
    }

    /**
     * Double-checked creation. The unlocked check skips the lock once the helper exists, and the
     * second check inside the lock stops two threads that both passed the first check from
     * building two helpers. Later calls with another Context are ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                try {
                    if (instance == null) {
                        // The file sits directly in the app's files directory under a fixed name,
                        // so every init call opens the same file.
                        String path = context.getFilesDir().getAbsolutePath() + File.separator + "AmorUserList.db";

                        DebugLog.trace();
                        instance = new AppDatabase(context, path);
                    }

                } catch (Exception e) {
                    // A failure is only printed. instance stays null, so getInstance keeps
                    // returning null and a later init call tries again.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up the FriendTable row for one number and returns it as a FriendItem without user
     * details, or null when no row matches. The number set on the item is the argument, not a
     * value read back from the table.
     */
    public final FriendItem getFriend(String userCallNumber) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM FriendTable WHERE userCallNumber = ?;", new String[]{userCallNumber});
        FriendItem friendItem = null;

        // If the table holds several rows for one number, each pass overwrites friendItem, so the
        // row the cursor returns last is the one kept.
        while (cursor.moveToNext()) {

            FriendItem item;

            int friendStatusCodeIdx = cursor.getColumnIndex("friendStatusCode");
            int alarmIdx = cursor.getColumnIndex("alarm");
            int relationStatusIdx = cursor.getColumnIndex("relationStatus");
            int modDateGMTIdx = cursor.getColumnIndex("modDateGMT");

            String friendStatusCode = cursor.getString(friendStatusCodeIdx);
            String alarm = cursor.getString(alarmIdx);
            int relationStatus = cursor.getInt(relationStatusIdx);
            String modDateGMT = cursor.getString(modDateGMTIdx);

            item = new FriendItem();
            item.setFriendUserCallNumber(userCallNumber);
            item.setFriendStatusCode(friendStatusCode);
            item.setRelationStatus(relationStatus);
            item.setAlarm(alarm);
            item.setModDateGMT(modDateGMT);

            friendItem = item;
        }
        return friendItem;
    }

    /*
     * 테이블에 사용자가 있는지 확인한다.
     * return 25535면 있고, -25535면 없다는 뜻
     * */
    public final int checkUserInTable(String tableName, String userCallNumber) {
        // Returns 25535 once a matching row exists and -25535 otherwise. updateUserProfileImg
        // compares against this same pair of values.
        SQLiteDatabase db = this.getReadableDatabase();
        // tableName is placed into the SQL text directly while the number is bound. The caller
        // must therefore pass the name of a table that has a userCallNumber column, such as
        // UserImgTable, as updateUserProfileImg does.
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE userCallNumber = ?;", new String[]{userCallNumber});

        int isUser = -25535;

        // The body runs at most once. The first row sets the found value and breaks, so duplicate
        // rows do not change the result.
        while (cursor.moveToNext()) {
            isUser = 25535;
            break;
        }

        return isUser;
    }

    /**
     * 전체 프로필 이미지를 가져온다.
     * userCallNumber / userProfileImg
     *
     * @return Hashmap(String : byte[])
     * <p>
     * String : userCallNumber
     * Blob to byte array : userProfileImg
     */
    public final HashMap<String, byte[]> getProfileImages() {
        // Loads every stored profile image keyed by number. A number with several UserImgTable
        // rows ends with the image from the last row read, because put replaces the earlier entry.
        // An empty table gives an empty map.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT userCallNumber, profileImg FROM UserImgTable;", null);

        HashMap<String, byte[]> userList = new HashMap<>();
        while (cursor.moveToNext()) {
            int userCallNumberIdx = cursor.getColumnIndex("userCallNumber");
            int profileImgIdx = cursor.getColumnIndex("profileImg");

            // An IllegalStateException while reading a row is printed and that row is skipped, so
            // one bad row does not stop the rest from loading.
            try {
                userList.put(cursor.getString(userCallNumberIdx), cursor.getBlob(profileImgIdx));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        return userList;
    }

    /**
     * 전체 친구정보를 가져온다.
     *
     * @return Hashmap(String : FriendItem)
     * <p>
     * String : userCallNumber
     * FriendItem : 친구정보
     * </p>
     */
    public final HashMap<String, FriendItem> getFriends() {
        // Returns every FriendTable row as a FriendItem keyed by number, without the joined user
        // details that getFriendsWithUsers adds.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM FriendTable;", null);

        HashMap<String, FriendItem> friends = new HashMap<>();


        while (cursor.moveToNext()) {
            int userCallNumberIdx = cursor.getColumnIndex("userCallNumber");
            int friendStatusCodeIdx = cursor.getColumnIndex("friendStatusCode");
            int alarmIdx = cursor.getColumnIndex("alarm");
            int relationStatusIdx = cursor.getColumnIndex("relationStatus");
            int modDateGMTIdx = cursor.getColumnIndex("modDateGMT");

            String userCallNumber = cursor.getString(userCallNumberIdx);
            String friendStatusCode = cursor.getString(friendStatusCodeIdx);
            String alarm = cursor.getString(alarmIdx);
            int relationStatus = cursor.getInt(relationStatusIdx);
            String modDateGMT = cursor.getString(modDateGMTIdx);

            FriendItem item = new FriendItem();
            item.setFriendUserCallNumber(userCallNumber);
            item.setFriendStatusCode(friendStatusCode);
            item.setRelationStatus(relationStatus);
            item.setAlarm(alarm);
            item.setModDateGMT(modDateGMT);

            // A number that appears in several rows keeps only the last row read, since put
            // replaces the earlier item.
            friends.put(userCallNumber, item);
        }

        return friends;
    }

    /**
     * 전체 친구정보를 가져온다.
     *
     * @return Hashmap(String : FriendItem)
     * <p>
     * String : userCallNumber
     * FriendItem : 친구의 사용자정보 + 친구관계 정보
     * </p>
     */
    public final HashMap<String, FriendItem> getFriendsWithUsers() {
        // Returns each friend with its UserTable details attached through setFriendUser. The inner
        // JOIN drops friends with no UserTable row, so for the same data this map can be smaller
        // than the one from getFriends.
        SQLiteDatabase db = this.getReadableDatabase();
        // Both tables have a modDateGMT column, so the query aliases them as userModDateGMT and
        // friendModDateGMT. Without the aliases, getColumnIndex could not tell the two apart. The
        // other columns are aliased to their own names so lookups stay unqualified.
        String qry = "SELECT " +
                "UserTable.userCallNumber AS userCallNumber, " +
                "UserTable.userName AS userName, " +
                "UserTable.birthYear AS birthYear, " +
                "UserTable.genderCode AS genderCode, " +
                "UserTable.countryCode countryCode, " +
                "UserTable.languageCode languageCode, " +
                "UserTable.timezone AS timezone, " +
                "UserTable.userStatus AS userStatus, " +
                "UserTable.userStatusModDateGMT AS userStatusModDateGMT, " +
                "UserTable.accountPauseStopDateGMT AS accountPauseStopDateGMT, " +
                "UserTable.modDateGMT AS userModDateGMT, " +
                "FriendTable.friendStatusCode AS friendStatusCode, " +
                "FriendTable.alarm AS alarm, " +
                "FriendTable.relationStatus AS relationStatus, " +
                "FriendTable.modDateGMT AS friendModDateGMT FROM UserTable JOIN FriendTable ON " +
                "UserTable.userCallNumber = FriendTable.userCallNumber";
        Cursor cursor = db.rawQuery(qry, null);
        HashMap<String, FriendItem> friends = new HashMap<>();

        DebugLog.trace();
        while (cursor.moveToNext()) {
            // Column positions are fixed for the whole cursor, so looking them up on each row
            // gives the same numbers every time. getHistoryItems does the same lookup once, before
            // its loop.
            int userCallNumberIdx = cursor.getColumnIndex("userCallNumber");
            int userNameIdx = cursor.getColumnIndex("userName");
            int birthYearIdx = cursor.getColumnIndex("birthYear");
            int genderCodeIdx = cursor.getColumnIndex("genderCode");
            int countryCodeIdx = cursor.getColumnIndex("countryCode");
            int languageCodeIdx = cursor.getColumnIndex("languageCode");
            int timeZoneIdx = cursor.getColumnIndex("timezone");
            int userStatusIdx = cursor.getColumnIndex("userStatus");
            int userStatusModDateGMTIdx = cursor.getColumnIndex("userStatusModDateGMT");
            int accountPauseStopDateGMTIdx = cursor.getColumnIndex("accountPauseStopDateGMT");
            int modDateGMTIdx = cursor.getColumnIndex("userModDateGMT");

            int friendStatusCodeIdx = cursor.getColumnIndex("friendStatusCode");
            int alarmIdx = cursor.getColumnIndex("alarm");
            int relationStatusIdx = cursor.getColumnIndex("relationStatus");
            int friendModDateGMTIdx = cursor.getColumnIndex("friendModDateGMT");


            String userCallNumber = cursor.getString(userCallNumberIdx);
            String userName = cursor.getString(userNameIdx);
            String birthYear = cursor.getString(birthYearIdx);
            String genderCode = cursor.getString(genderCodeIdx);
            String countryCode = cursor.getString(countryCodeIdx);
            String languageCode = cursor.getString(languageCodeIdx);
            String timeZone = cursor.getString(timeZoneIdx);
            String userStatus = cursor.getString(userStatusIdx);
            String userStatusModDateGMT = cursor.getString(userStatusModDateGMTIdx);
            String accountPauseStopDateGMT = cursor.getString(accountPauseStopDateGMTIdx);
            String modDateGMT = cursor.getString(modDateGMTIdx);


            String friendStatusCode = cursor.getString(friendStatusCodeIdx);
            String alarm = cursor.getString(alarmIdx);
            int relationStatus = cursor.getInt(relationStatusIdx);
            String friendModDateGMT = cursor.getString(friendModDateGMTIdx);

            UserInfo user = new UserInfo();
            user.setUserCallNumber(userCallNumber);
            user.setUserName(userName);
            user.setBirthYear(birthYear);
            user.setGenderCode(genderCode);
            user.setCountryCode(countryCode);
            user.setLanguageCode(languageCode);
            user.setTimezone(timeZone);
            user.setUserStatus(userStatus);
            user.setUserStatusModDateGMT(userStatusModDateGMT);
            user.setAccountPauseStopDateGMT(accountPauseStopDateGMT);
            user.setModDateGMT(modDateGMT);

            FriendItem item = new FriendItem();
            item.setFriendUserCallNumber(userCallNumber);
            item.setFriendStatusCode(friendStatusCode);
            item.setRelationStatus(relationStatus);
            item.setAlarm(alarm);
            item.setModDateGMT(friendModDateGMT);
            item.setFriendUser(user);

            friends.put(userCallNumber, item);
        }
        return friends;
    }


    /**
     * Runs the same join as getFriendsWithUsers, narrowed to one number. Returns null when the
     * number is missing from either table. With several matches, the last row read wins.
     */
    public final FriendItem getFriendWithUser(String userCallNumber) {
        SQLiteDatabase db = this.getReadableDatabase();
        String qry = "SELECT " +
                "UserTable.userName AS userName, " +
                "UserTable.birthYear AS birthYear, " +
                "UserTable.genderCode AS genderCode, " +
                "UserTable.countryCode countryCode, " +
                "UserTable.languageCode languageCode, " +
                "UserTable.timezone AS timezone, " +
                "UserTable.userStatus AS userStatus, " +
                "UserTable.userStatusModDateGMT AS userStatusModDateGMT, " +
                "UserTable.accountPauseStopDateGMT AS accountPauseStopDateGMT, " +
                "UserTable.modDateGMT AS userModDateGMT, " +
                "FriendTable.friendStatusCode AS friendStatusCode, " +
                "FriendTable.alarm AS alarm, " +
                "FriendTable.relationStatus AS relationStatus, " +
                "FriendTable.modDateGMT AS friendModDateGMT FROM UserTable JOIN FriendTable ON " +
                "UserTable.userCallNumber = FriendTable.userCallNumber" +
                " WHERE UserTable.userCallNumber = ?;";
        Cursor cursor = db.rawQuery(qry, new String[]{userCallNumber});
        DebugLog.trace();

        FriendItem friendItem = null;

        while (cursor.moveToNext()) {

            int userNameIdx = cursor.getColumnIndex("userName");
            int birthYearIdx = cursor.getColumnIndex("birthYear");
            int genderCodeIdx = cursor.getColumnIndex("genderCode");
            int countryCodeIdx = cursor.getColumnIndex("countryCode");
            int languageCodeIdx = cursor.getColumnIndex("languageCode");
            int timeZoneIdx = cursor.getColumnIndex("timezone");
            int userStatusIdx = cursor.getColumnIndex("userStatus");
            int userStatusModDateGMTIdx = cursor.getColumnIndex("userStatusModDateGMT");
            int accountPauseStopDateGMTIdx = cursor.getColumnIndex("accountPauseStopDateGMT");
            int modDateGMTIdx = cursor.getColumnIndex("userModDateGMT");

            int friendStatusCodeIdx = cursor.getColumnIndex("friendStatusCode");
            int alarmIdx = cursor.getColumnIndex("alarm");
            int relationStatusIdx = cursor.getColumnIndex("relationStatus");
            int friendModDateGMTIdx = cursor.getColumnIndex("friendModDateGMT");

            String userName = cursor.getString(userNameIdx);
            String birthYear = cursor.getString(birthYearIdx);
            String genderCode = cursor.getString(genderCodeIdx);
            String countryCode = cursor.getString(countryCodeIdx);
            String languageCode = cursor.getString(languageCodeIdx);
            String timeZone = cursor.getString(timeZoneIdx);
            String userStatus = cursor.getString(userStatusIdx);
            String userStatusModDateGMT = cursor.getString(userStatusModDateGMTIdx);
            String accountPauseStopDateGMT = cursor.getString(accountPauseStopDateGMTIdx);
            String modDateGMT = cursor.getString(modDateGMTIdx);

            String friendStatusCode = cursor.getString(friendStatusCodeIdx);
            String alarm = cursor.getString(alarmIdx);
            int relationStatus = cursor.getInt(relationStatusIdx);
            String friendModDateGMT = cursor.getString(friendModDateGMTIdx);

            UserInfo user = new UserInfo();
            // The query does not select userCallNumber. The argument, which the WHERE clause made
            // equal to the stored value, fills both the user and the friend item.
            user.setUserCallNumber(userCallNumber);
            user.setUserName(userName);
            user.setBirthYear(birthYear);
            user.setGenderCode(genderCode);
            user.setCountryCode(countryCode);
            user.setLanguageCode(languageCode);
            user.setTimezone(timeZone);
            user.setUserStatus(userStatus);
            user.setUserStatusModDateGMT(userStatusModDateGMT);
            user.setAccountPauseStopDateGMT(accountPauseStopDateGMT);
            user.setModDateGMT(modDateGMT);

            FriendItem item = new FriendItem();
            item.setFriendUserCallNumber(userCallNumber);
            item.setFriendStatusCode(friendStatusCode);
            item.setRelationStatus(relationStatus);
            item.setAlarm(alarm);
            item.setModDateGMT(friendModDateGMT);
            item.setFriendUser(user);
            friendItem = item;
        }

        return friendItem;
    }

    public final int getRelationStatus(String userCallNumber) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT relationStatus FROM FriendTable WHERE userCallNumber = ?;", new String[]{userCallNumber});
        // Starts at -25535, the same not-found value that checkUserInTable uses. A number with no
        // FriendTable row returns -25535; otherwise the last matching row's relationStatus is
        // returned.
        int relationStatus = -25535;

        while (cursor.moveToNext()) {
            int idx = cursor.getColumnIndex("relationStatus");
            relationStatus = cursor.getInt(idx);
        }

        return relationStatus;
    }


    /*
     * 기록 가져오기
     * ArrayList<HistoryItem>
     * */
    public final ArrayList<HistoryItem> getHistoryItems() {
        // Builds one HistoryItem per HistoryTable row that has a UserTable row for its number,
        // newest matchingTime first. A user matched three times gives three items sharing the same
        // user fields.
        ArrayList<HistoryItem> historyItems = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // ORDER BY compares matchingTime as TEXT. Newest-first order therefore holds only while
        // all stored times use one fixed-width format that sorts the same way as time.
        String qry = "SELECT " +
                "UserTable.userCallNumber AS userCallNumber, " +
                "UserTable.userName AS userName, " +
                "UserTable.birthYear AS birthYear, " +
                "UserTable.genderCode AS genderCode, " +
                "UserTable.countryCode countryCode, " +
                "UserTable.languageCode languageCode, " +
                "UserTable.timezone AS timezone, " +
                "UserTable.userStatus AS userStatus, " +
                "UserTable.userStatusModDateGMT AS userStatusModDateGMT, " +
                "UserTable.accountPauseStopDateGMT AS accountPauseStopDateGMT, " +
                "UserTable.modDateGMT AS modDateGMT, " +
                "HistoryTable.matchingTime AS matchingTime" +
                "  FROM UserTable JOIN HistoryTable ON " +
                "UserTable.userCallNumber = HistoryTable.userCallNumber" +
                " order by matchingTime desc;";
        Cursor cursor = db.rawQuery(qry, null);

        // Indexes are read before the first moveToNext because the column layout is known as soon
        // as the query runs. An empty result just skips the loop and returns an empty list.
        int userCallNumberIdx = cursor.getColumnIndex("userCallNumber");
        int userNameIdx = cursor.getColumnIndex("userName");
        int birthYearIdx = cursor.getColumnIndex("birthYear");
        int genderCodeIdx = cursor.getColumnIndex("genderCode");
        int countryCodeIdx = cursor.getColumnIndex("countryCode");
        int languageCodeIdx = cursor.getColumnIndex("languageCode");
        int timeZoneIdx = cursor.getColumnIndex("timezone");
        int userStatusIdx = cursor.getColumnIndex("userStatus");
        int userStatusModDateGMTIdx = cursor.getColumnIndex("userStatusModDateGMT");
        int accountPauseStopDateGMTIdx = cursor.getColumnIndex("accountPauseStopDateGMT");
        int matchingTimeIdx = cursor.getColumnIndex("matchingTime");
        int modDateGMTIdx = cursor.getColumnIndex("modDateGMT");

        while (cursor.moveToNext()) {

            String userCallNumber = cursor.getString(userCallNumberIdx);
            String userName = cursor.getString(userNameIdx);
            String birthYear = cursor.getString(birthYearIdx);
            String genderCode = cursor.getString(genderCodeIdx);
            String countryCode = cursor.getString(countryCodeIdx);
            String languageCode = cursor.getString(languageCodeIdx);
            String timeZone = cursor.getString(timeZoneIdx);
            String userStatus = cursor.getString(userStatusIdx);
            String userStatusModDateGMT = cursor.getString(userStatusModDateGMTIdx);
            String accountPauseStopDateGMT = cursor.getString(accountPauseStopDateGMTIdx);
            String matchingTime = cursor.getString(matchingTimeIdx);
            String modDateGMT = cursor.getString(modDateGMTIdx);

            UserInfo user = new UserInfo();
            user.setUserCallNumber(userCallNumber);
            user.setUserName(userName);
            user.setBirthYear(birthYear);
            user.setGenderCode(genderCode);
            user.setCountryCode(countryCode);
            user.setLanguageCode(languageCode);
            user.setTimezone(timeZone);
            user.setUserStatus(userStatus);
            user.setUserStatusModDateGMT(userStatusModDateGMT);
            user.setAccountPauseStopDateGMT(accountPauseStopDateGMT);
            user.setModDateGMT(modDateGMT);

            HistoryItem historyItem = new HistoryItem(user, matchingTime);

            historyItems.add(historyItem);
        }

        return historyItems;
    }

    /*
     * 특정 친구(userCallNumber) 의 정보를 가져옴
     * return HistoryItem
     * */
    public final HistoryItem getHistoryItem(String userCallNumber) {
        // Returns the match-history entry for one number, joined with its user details, or null
        // when either table lacks the number. With several matches there is no ORDER BY, so the
        // entry kept is the last row SQLite returns.
        SQLiteDatabase db = this.getReadableDatabase();
        String qry = "SELECT " +
                "UserTable.userName AS userName, " +
                "UserTable.birthYear AS birthYear, " +
                "UserTable.genderCode AS genderCode, " +
                "UserTable.countryCode countryCode, " +
                "UserTable.languageCode languageCode, " +
                "UserTable.timezone AS timezone, " +
                "UserTable.userStatus AS userStatus, " +
                "UserTable.userStatusModDateGMT AS userStatusModDateGMT, " +
                "UserTable.accountPauseStopDateGMT AS accountPauseStopDateGMT, " +
                "UserTable.modDateGMT AS modDateGMT, " +
                "HistoryTable.matchingTime AS matchingTime" +
                "  FROM UserTable JOIN HistoryTable ON " +
                "UserTable.userCallNumber = HistoryTable.userCallNumber" +
                " WHERE UserTable.userCallNumber = ?;";

        Cursor cursor = db.rawQuery(qry, new String[]{userCallNumber});

        HistoryItem historyItem = null;

        // As in getFriendWithUser, userCallNumber is not selected, so the argument fills the
        // user's number below.
        while (cursor.moveToNext()) {

            int userNameIdx = cursor.getColumnIndex("userName");
            int birthYearIdx = cursor.getColumnIndex("birthYear");
            int genderCodeIdx = cursor.getColumnIndex("genderCode");
            int countryCodeIdx = cursor.getColumnIndex("countryCode");
            int languageCodeIdx = cursor.getColumnIndex("languageCode");
            int timeZoneIdx = cursor.getColumnIndex("timezone");
            int userStatusIdx = cursor.getColumnIndex("userStatus");
            int userStatusModDateGMTIdx = cursor.getColumnIndex("userStatusModDateGMT");
            int accountPauseStopDateGMTIdx = cursor.getColumnIndex("accountPauseStopDateGMT");
            int modDateGMTIdx = cursor.getColumnIndex("modDateGMT");
            int matchingTimeIdx = cursor.getColumnIndex("matchingTime");

            String userName = cursor.getString(userNameIdx);
            String birthYear = cursor.getString(birthYearIdx);
            String genderCode = cursor.getString(genderCodeIdx);
            String countryCode = cursor.getString(countryCodeIdx);
            String languageCode = cursor.getString(languageCodeIdx);
            String timeZone = cursor.getString(timeZoneIdx);
            String userStatus = cursor.getString(userStatusIdx);
            String userStatusModDateGMT = cursor.getString(userStatusModDateGMTIdx);
            String accountPauseStopDateGMT = cursor.getString(accountPauseStopDateGMTIdx);
            String matchingTime = cursor.getString(matchingTimeIdx);
            String modDateGMT = cursor.getString(modDateGMTIdx);

            UserInfo user = new UserInfo();
            user.setUserCallNumber(userCallNumber);
            user.setUserName(userName);
            user.setBirthYear(birthYear);
            user.setGenderCode(genderCode);
            user.setCountryCode(countryCode);
            user.setLanguageCode(languageCode);
            user.setTimezone(timeZone);
            user.setUserStatus(userStatus);
            user.setUserStatusModDateGMT(userStatusModDateGMT);
            user.setAccountPauseStopDateGMT(accountPauseStopDateGMT);
            user.setModDateGMT(modDateGMT);

            historyItem = new HistoryItem(user, matchingTime);
        }

        return historyItem;
    }

    /**
     * 특정 친구(userCallNumber) 의 프로필 이미지를 가져옴
     *
     * @return byte[]
     */
    public final byte[] getProfileImg(String userCallNumber) {
        // A null number returns null before any query, so rawQuery is never handed a null bind
        // argument.
        if (userCallNumber == null)
            return null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT profileImg FROM UserImgTable WHERE userCallNumber = ?;", new String[]{userCallNumber});


        byte[] userProfileImg = null;
        // profileImg is a BLOB, read as raw bytes with getBlob. When several rows match, the last
        // one read is returned; no match leaves null.
        while (cursor.moveToNext()) {
            int idx = cursor.getColumnIndex("profileImg");
            userProfileImg = cursor.getBlob(idx);// 이미지는 blob 타입
        }

        return userProfileImg;
    }

    /*
     * 특정 친구(userCallNumber) 의 정보를 가져옴
     * return UserInfo
     * */
    public final UserInfo getUser(String userCallNumber) {
        // Applies the same null guard as getProfileImg. Returns the stored user without friend or
        // history data, or null when no row matches.
        if (userCallNumber == null)
            return null;
        SQLiteDatabase d = this.getReadableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM UserTable WHERE userCallNumber = ?;", new String[]{userCallNumber});
        UserInfo user = null;

        // Each matching row replaces user, so with duplicate rows the last row read is returned.
        while (c.moveToNext()) {

            int userCallNumberIdx = c.getColumnIndex("userCallNumber");
            int userNameIdx = c.getColumnIndex("userName");
            int birthYearIdx = c.getColumnIndex("birthYear");
            int genderCodeIdx = c.getColumnIndex("genderCode");
            int countryCodeIdx = c.getColumnIndex("countryCode");
            int languageCodeIdx = c.getColumnIndex("languageCode");
            int timeZoneIdx = c.getColumnIndex("timezone");
            int userStatusIdx = c.getColumnIndex("userStatus");
            int userStatusModDateGMTIdx = c.getColumnIndex("userStatusModDateGMT");
            int accountPauseStopDateGMTIdx = c.getColumnIndex("accountPauseStopDateGMT");
            int modDateGMTIdx = c.getColumnIndex("modDateGMT");
            int likeItCountIdx = c.getColumnIndex("likeItCount");
            String storedCallNumber = c.getString(userCallNumberIdx);
            String userName = c.getString(userNameIdx);
            String birthYear = c.getString(birthYearIdx);
            String genderCode = c.getString(genderCodeIdx);
            String countryCode = c.getString(countryCodeIdx);
            String languageCode = c.getString(languageCodeIdx);
            String timeZone = c.getString(timeZoneIdx);
            String userStatus = c.getString(userStatusIdx);
            String userStatusModDateGMT = c.getString(userStatusModDateGMTIdx);
            String accountPauseStopDateGMT = c.getString(accountPauseStopDateGMTIdx);
            String modDateGMT = c.getString(modDateGMTIdx);
            // Files upgraded through migrateTables lack the column until updateUser adds it back.
            String likeItCount = likeItCountIdx != -1 ? c.getString(likeItCountIdx) : null;
            user = new UserInfo();
            // Unlike the join queries, this one selects userCallNumber, so the stored value is set
            // rather than the argument.
            user.setUserCallNumber(storedCallNumber);
            user.setUserName(userName);
            user.setBirthYear(birthYear);
            user.setGenderCode(genderCode);
            user.setCountryCode(countryCode);
            user.setLanguageCode(languageCode);
            user.setTimezone(timeZone);
            user.setUserStatus(userStatus);
            user.setUserStatusModDateGMT(userStatusModDateGMT);
            user.setAccountPauseStopDateGMT(accountPauseStopDateGMT);
            user.setModDateGMT(modDateGMT);
            user.setLikeItCount(likeItCount);
        }

        return user;

    }

    /**
     * Adds a new FriendTable row without checking for an existing one, so calling it twice for one
     * number leaves two rows. updateFriend changes an existing row instead.
     */
    public final void insertFriend(FriendItem friendItem) {
        DebugLog.trace();
        SQLiteDatabase db = this.getWritableDatabase();
        // A null alarm is stored as the string "true". The default is written into the caller's
        // item, so the caller sees the same value the table holds.
        if (friendItem.getAlarm() == null) {
            friendItem.setAlarm("true");
        }
        try {

            ContentValues values = new ContentValues();
            values.put("userCallNumber", friendItem.getFriendUserCallNumber());
            values.put("friendStatusCode", friendItem.getFriendStatusCode());
            values.put("alarm", friendItem.getAlarm());
            values.put("relationStatus", friendItem.getRelationStatus());
            values.put("modDateGMT", friendItem.getModDateGMT());

            // db.insert reports a failed insert by returning -1 rather than throwing, so the
            // transaction is still marked successful in that case.
            db.beginTransaction();
            db.insert("FriendTable", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    /*
     * 좋아요 수 업데이트
     * */
    public final void updateLikeIt(LikeItModel likeIt) {
        DebugLog.trace();
        // Changes likeItCount on the UserLikeItTable row for one sender and receiver pair. update
        // only touches rows that already exist, so a pair with no row stays absent and the call
        // ends without error. CONFLICT_REPLACE only decides what happens if the update breaks a
        // constraint.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("likeItCount", likeIt.getLikeItCount());
            db.updateWithOnConflict("UserLikeItTable", values, "senderCallNumber = ? AND receiverCallNumber = ?", new String[]{likeIt.getSender(), likeIt.getReceiver()}, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public final void insertUserProfileImg(String userCallNumber, byte[] img) {
        DebugLog.trace();
        // A plain insert with no check for an existing row. updateUserProfileImg calls it only
        // after checkUserInTable finds none, which keeps one image row per number along that path.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("userCallNumber", userCallNumber);
            values.put("profileImg", img);

            db.beginTransaction();
            db.insert("UserImgTable", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /*
     * 사용자 테이블에 추가
     * */
    public final void insertUser(UserInfo user) {
        DebugLog.trace();
        // Adds a UserTable row without checking for the number, so repeated calls make duplicate
        // rows, which later readers resolve by taking the last row. likeItCount is not written, so
        // it takes the column default: NULL in a file built by onCreate, and 0 where updateUser
        // added the column.
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            ContentValues values = new ContentValues();
            values.put("userCallNumber", user.getUserCallNumber());
            values.put("userName", user.getUserName());
            values.put("birthYear", user.getBirthYear());
            values.put("genderCode", user.getGenderCode());
            values.put("countryCode", user.getCountryCode());
            values.put("languageCode", user.getLanguageCode());
            values.put("timezone", user.getTimezone());
            values.put("userStatus", user.getUserStatus());
            values.put("userStatusModDateGMT", user.getUserStatusModDateGMT());
            values.put("accountPauseStopDateGMT", user.getAccountPauseStopDateGMT());
            values.put("modDateGMT", user.getModDateGMT());

            db.beginTransaction();
            db.insert("UserTable", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    public final void insertDirectCall(String userCallNumber, String roomId, String time, String connectTime, boolean isReceiver) {
        DebugLog.trace();
        // Records one call entry in DirectCallHistory with a fixed command value of 17, both time
        // and connectTime, and whether this side received the call, stored as 1 or 0.
        // getChatHistory later reads these rows alongside chat messages.
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            ContentValues values = new ContentValues();
            values.put("userCallNumber", userCallNumber);
            values.put("command", 17);
            values.put("time", time);
            values.put("connectTime", connectTime);
            // The column is spelled isReciever in the schema, so the key must match that spelling
            // exactly. getChatHistory reads it under the same name.
            values.put("isReciever", isReceiver ? 1 : 0);
            values.put("roomId", roomId);

            db.beginTransaction();
            db.insert("DirectCallHistory", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }
    /****************  통신기록 수신 시 연결시간 빼고 기록*****************/
    public final void insertReceivedDirectCall(String userCallNumber, String roomId, int command, String time) {
        DebugLog.trace();
        // Records a received entry: isReciever is always 1 and the command comes from the caller.
        // connectTime is left out, so it is stored as NULL. getChatHistory reads connectTime as
        // the message, so it returns a null message for these rows.
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            ContentValues values = new ContentValues();
            values.put("userCallNumber", userCallNumber);
            values.put("command", command);
            values.put("time", time);
            values.put("isReciever", 1);
            values.put("roomId", roomId);

            db.beginTransaction();
            db.insert("DirectCallHistory", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    public final void insertLastChat(String userCallNumber, ChatContent chat) {
        DebugLog.trace();
        // Adds a LastChatHistory row for a number. getLastChats keys these rows by number,
        // updateLastChat changes the existing row, and deleteLastChat removes it.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("userCallNumber", userCallNumber);
            values.put("isRecved", chat.isRecved() ? 1 : 0);
            values.put("message", chat.getMsg());
            values.put("type", chat.getType());
            values.put("time", chat.getTime());

            db.insert("LastChatHistory", null, values);
            db.setTransactionSuccessful();

        } catch (SQLException e) {
            // An SQLException still marks the transaction successful, so whatever was written
            // before it is committed rather than rolled back. Other exception types propagate once
            // endTransaction in finally has run.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }


    //프로필 이미지 갱신 (없으면 추가)
    public final void updateUserProfileImg(String userCallNumber, byte[] profileImg) {
        // Upserts the image in two steps. checkUserInTable looks for the number: a missing number
        // goes to insertUserProfileImg, and an existing one has its stored image replaced below.
        int checkingUser = checkUserInTable("UserImgTable", userCallNumber);
        DebugLog.trace();
        if (checkingUser == -25535) {//이미지 db 에 user 없을 시
            insertUserProfileImg(userCallNumber, profileImg);
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("profileImg", profileImg);
            // update sets the image on every row with this number, so duplicate rows all end up
            // with the new image.
            db.update("UserImgTable", values, "userCallNumber=?", new String[]{userCallNumber});
            DebugLog.trace();

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public final void insertChat(String userCallNumber, ChatContent chat) {

        DebugLog.trace();
        // Appends one message to ChatHistory, one of the two sources that getChatHistory merges.
        // isRecved is stored as 1 or 0 and read back by comparing with 1.
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("userCallNumber", userCallNumber);
            values.put("isRecved", chat.isRecved() ? 1 : 0);
            values.put("message", chat.getMsg());
            values.put("type", chat.getType());
            values.put("time", chat.getTime());
            db.insert("ChatHistory", null, values);

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    public final ArrayList<ChatContent> getChatHistory(int offset, int limit, String userCallNumber) {
        // Returns one page of messages and call records for a number. Paging is applied newest
        // first: with limit 20 and offset 20, the query skips the 20 newest entries and returns
        // the next 20. These are then re-sorted with ChatTimeComparator before return.
        DebugLog.trace();
        SQLiteDatabase db = this.getReadableDatabase();
        // The UNION maps DirectCallHistory onto the chat columns by position: isReciever becomes
        // isRecved, connectTime becomes message and command becomes type, so a call shows up as a
        // ChatContent. UNION also drops rows identical in all five columns, so two equal messages
        // at the same time count as one.
        Cursor cursor = db.rawQuery("SELECT userCallNumber, isRecved, message, type, time" +
                "  FROM " + "(SELECT userCallNumber, isRecved, message, type, time FROM ChatHistory" +
                " UNION SELECT userCallNumber, isReciever, connectTime, command, time FROM DirectCallHistory)" +
                " WHERE userCallNumber=? ORDER BY time desc" + " limit " + limit + " OFFSET " + offset, new String[]{userCallNumber});
        ArrayList<ChatContent> chatHistories = new ArrayList<>();

        while (cursor.moveToNext()) {
            String chatUserCallNumber, time;
            boolean isRecved;
            String message = null;

            int userCallNumberIdx = cursor.getColumnIndex("userCallNumber");
            int isRecvedIdx = cursor.getColumnIndex("isRecved");
            int messageIdx = cursor.getColumnIndex("message");
            int typeIdx = cursor.getColumnIndex("type");
            int timeIdx = cursor.getColumnIndex("time");

            chatUserCallNumber = cursor.getString(userCallNumberIdx);
            if (!userCallNumber.equals(chatUserCallNumber)) continue;

            isRecved = cursor.getInt(isRecvedIdx) == 1;
            message = cursor.getString(messageIdx);
            // type comes from the INTEGER column in ChatHistory and from the TEXT command column
            // for calls. getInt converts the stored text, so a command stored as 17 reads back as
            // 17.
            int typeNum = cursor.getInt(typeIdx);
            time = cursor.getString(timeIdx);

            ChatContent chat = new ChatContent();
            chat.setRecved(isRecved);
            chat.setMsg(message);
            chat.setType(typeNum);
            chat.setTime(time);

            chatHistories.add(chat);
        }

        // ChatTimeComparator sets the final order of the page. The SQL ordering only decides which
        // rows fall into the page.
        Collections.sort(chatHistories, ChatTimeComparator.INSTANCE);
        return chatHistories;
    }

    public final HashMap<String, ChatContent> getLastChats() {
        DebugLog.trace();
        // Loads LastChatHistory as a map from number to its chat. Several rows for one number
        // collapse to the last one read.
        HashMap<String, ChatContent> lastChats = new HashMap<>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM LastChatHistory", null);

        while (cursor.moveToNext()) {
            String chatUserCallNumber, time;
            boolean isRecved;

            int userCallNumberIdx = cursor.getColumnIndex("userCallNumber");
            int isRecvedIdx = cursor.getColumnIndex("isRecved");
            int messageIdx = cursor.getColumnIndex("message");
            int typeIdx = cursor.getColumnIndex("type");
            int timeIdx = cursor.getColumnIndex("time");

            chatUserCallNumber = cursor.getString(userCallNumberIdx);
            isRecved = cursor.getInt(isRecvedIdx) == 1;
            String message = cursor.getString(messageIdx);
            int typeNum = cursor.getInt(typeIdx);
            time = cursor.getString(timeIdx);

            ChatContent chat = new ChatContent();
            chat.setRecved(isRecved);
            chat.setMsg(message);
            chat.setType(typeNum);
            chat.setTime(time);

            // put replaces any earlier entry, so the last row read for a number wins.
            lastChats.put(chatUserCallNumber, chat);
        }

        return lastChats;
    }

    /*
     * BeCutoutTable 에 추가
     * */
    public final void insertBeCutouts(ArrayList<String> userCallNumbers) {
        DebugLog.trace();
        // Inserts all numbers in one transaction, so an exception partway leaves none of them
        // stored. Rows are added without checking for existing numbers, and an empty list commits
        // an empty transaction.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values;
            db.beginTransaction();
            for (int i = 0; i < userCallNumbers.size(); i++) {
                values = new ContentValues();
                values.put("userCallNumber", userCallNumbers.get(i));
                db.insert("BeCutoutTable", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    /*
     * 관계 업데이트
     * */
    public final void updateRelationStatus(String userCallNumber, int relation) {
        DebugLog.trace();
        SQLiteDatabase db = this.getWritableDatabase();
        try {


            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("relationStatus", relation);
            // Sets relationStatus on every FriendTable row for the number. A number with no row
            // changes nothing and raises no error. getRelationStatus reads the value back.
            db.update("FriendTable", values, "userCallNumber=?", new String[]{userCallNumber});


            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /*
     * 사용자 정보 업데이트
     * */
    public final void updateUsers(HashMap<String, UserInfo> users) {

        // Updates many UserTable rows in one transaction, and only rows that already exist: a
        // number in the map with no row is not inserted. birthYear, genderCode,
        // userStatusModDateGMT and likeItCount are not written, so they keep their stored values.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            ContentValues values;
            db.beginTransaction();
            // Each key is also the WHERE value, so the map key, not the UserInfo's own number,
            // decides which row changes. A null UserInfo throws inside the try; the exception is
            // printed and the whole batch is rolled back.
            for (Object key : users.keySet()) {
                UserInfo user = users.get(key.toString());

                values = new ContentValues();
                values.put("userName", user.getUserName());
                values.put("countryCode", user.getCountryCode());
                values.put("languageCode", user.getLanguageCode());
                values.put("timezone", user.getTimezone());
                values.put("userStatus", user.getUserStatus());
                values.put("accountPauseStopDateGMT", user.getAccountPauseStopDateGMT());
                values.put("modDateGMT", user.getModDateGMT());
                db.update("UserTable", values, "userCallNumber=?", new String[]{key.toString()});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public final void updateLastChat(String userCallNumber, ChatContent chat) {
        DebugLog.trace();
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("userCallNumber", userCallNumber);
            values.put("isRecved", chat.isRecved() ? 1 : 0);
            values.put("message", chat.getMsg());
            values.put("type", chat.getType());
            values.put("time", chat.getTime());

            // Replaces the fields of the existing LastChatHistory row for the number. update does
            // not insert, so a number with no row stays absent; insertLastChat adds the first row.
            // The SQLException branch commits just as in insertLastChat.
            db.updateWithOnConflict("LastChatHistory", values, "userCallNumber=?", new String[]{userCallNumber}, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    //친구 정보 업데이트
    public final void updateFriend(FriendItem friendItem) {
        DebugLog.trace();
        SQLiteDatabase db = this.getWritableDatabase();
        // The number comes from the item and selects the row. All four stored fields are
        // overwritten, including alarm, which unlike in insertFriend gets no default here, so a
        // null alarm is written as NULL.
        String userCallNumber = friendItem.getFriendUserCallNumber();
        try {

            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("friendStatusCode", friendItem.getFriendStatusCode());
            values.put("relationStatus", friendItem.getRelationStatus());
            values.put("alarm", friendItem.getAlarm());
            values.put("modDateGMT", friendItem.getModDateGMT());

            db.update("FriendTable", values, "userCallNumber=?", new String[]{userCallNumber});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }


    }

    /*
     * 사용자 정보 업데이트 (likeItCount 컬럼이 없으면 먼저 추가)
     * */
    public final void updateUser(String userCallNumber, UserInfo user) {
        // The schema is probed through SELECT * because files upgraded through migrateTables lose
        // likeItCount. The column must exist before the update below writes it. The cursor's
        // columns are known even when no row matches, and the shared connection stays open.
        int likeItIndex = -1;
        SQLiteDatabase db1 = this.getReadableDatabase();
        try {
            Cursor c = db1.rawQuery("SELECT * FROM UserTable WHERE userCallNumber = ?;",
                    new String[]{userCallNumber});
            likeItIndex = c.getColumnIndex("likeItCount");
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A negative index means the column is absent. Both ALTER statements run in one
        // transaction, so the two tables gain the column together.
        if (likeItIndex < 0) {
            SQLiteDatabase db2 = this.getWritableDatabase();
            try {
                db2.beginTransaction();
                // Existing rows get likeItCount 0 from DEFAULT 0, and HistoryTable gains the same
                // column alongside UserTable, as in the version 4 step of onUpgrade.
                db2.execSQL("ALTER TABLE UserTable ADD COLUMN likeItCount TEXT DEFAULT 0");

                db2.execSQL("ALTER TABLE HistoryTable ADD COLUMN likeItCount TEXT DEFAULT 0");
                db2.setTransactionSuccessful();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                db2.endTransaction();
            }
        }
        DebugLog.mark();
        // As in updateUsers, birthYear, genderCode and userStatusModDateGMT keep their stored
        // values; unlike updateUsers, likeItCount is written. A number with no row changes
        // nothing.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("userName", user.getUserName());
            values.put("countryCode", user.getCountryCode());
            values.put("languageCode", user.getLanguageCode());
            values.put("timezone", user.getTimezone());
            values.put("userStatus", user.getUserStatus());

            values.put("accountPauseStopDateGMT", user.getAccountPauseStopDateGMT());
            values.put("modDateGMT", user.getModDateGMT());
            values.put("likeItCount", user.getLikeItCount());
            db.update("UserTable", values, "userCallNumber=?", new String[]{userCallNumber});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /*
     * 기록 삭제
     * */
    public final void deleteHistory(String userCallNumber, String matchingTime) {
        DebugLog.trace();
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            db.beginTransaction();

            // Both number and matchingTime must match, so only that one entry is removed. Other
            // history entries for the same user, and the UserTable row, stay.
            db.delete("HistoryTable", "userCallNumber=? and matchingTime=?", new String[]{userCallNumber, matchingTime});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    public final void deleteLastChat(String userCallNumber) {
        DebugLog.trace();
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            db.beginTransaction();

            // Removes only the number's LastChatHistory rows. ChatHistory and DirectCallHistory
            // are cleared separately by deleteChats.
            db.delete("LastChatHistory", "userCallNumber=?", new String[]{userCallNumber});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    public final void deleteChats(String userCallNumber) {
        DebugLog.trace();
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            db.beginTransaction();

            // Both tables feed getChatHistory. Deleting them in one transaction means that if
            // either delete throws, neither is committed.
            db.delete("ChatHistory", "userCallNumber=?", new String[]{userCallNumber});
            db.delete("DirectCallHistory", "userCallNumber=?", new String[]{userCallNumber});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    public final void deleteProfileImg(String userCallNumber) {
        DebugLog.trace();
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            db.beginTransaction();

            // Removes every image row for the number. getProfileImg then returns null, and
            // updateUserProfileImg will insert a fresh row.
            db.delete("UserImgTable", "userCallNumber=?", new String[]{userCallNumber});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    public final void clearAllTables() {
        DebugLog.trace();
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            // Deletes the rows of all eleven tables in one transaction, keeping the schema and the
            // file's version, so a failure in any delete leaves every table as it was. SyncDate is
            // emptied too, so getSyncDate returns null for every key afterwards.
            db.beginTransaction();

            db.delete("UserTable", null, null);

            db.delete("UserImgTable", null, null);

            db.delete("FriendTable", null, null);

            db.delete("HistoryTable", null, null);

            db.delete("SyncDate", null, null);

            db.delete("ChatHistory", null, null);

            db.delete("LastChatHistory", null, null);

            db.delete("DirectCallHistory", null, null);

            db.delete("BeCutoutTable", null, null);

            db.delete("UserLikeItTable", null, null);

            db.delete("FilterItemTable", null, null);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns every SyncDate row as a map from tableName to updateDate. tableName is UNIQUE in the
     * schema, so no two rows share a key.
     */
    public final HashMap<String, String> getSyncDates() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM SyncDate;", null);


        HashMap<String, String> modDateList = new HashMap<>();
        while (cursor.moveToNext()) {

            int tableNameIdx = cursor.getColumnIndex("tableName");
            int updateDateIdx = cursor.getColumnIndex("updateDate");

            String tableName = cursor.getString(tableNameIdx);
            String updateDate = cursor.getString(updateDateIdx);

            modDateList.put(tableName, updateDate);
        }
        return modDateList;
    }

    /**
     * Returns the stored date for one key, or null when there is no row or the row's updateDate is
     * NULL.
     */
    public final String getSyncDate(String tableName) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT updateDate FROM SyncDate WHERE tableName = ?;", new String[]{tableName});


        String updateDate = null;
        while (cursor.moveToNext()) {

            int idx = cursor.getColumnIndex("updateDate");
            updateDate = cursor.getString(idx);
        }
        return updateDate;
    }

    /**
     * Stores the current value of the static sync key that matches tableName. The first call for a
     * name inserts the SyncDate row; later calls update it.
     */
    public final void updateSyncDate(String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        String syncKey = null;
        boolean hasSyncKey = true;

        ContentValues values = new ContentValues();
        values.put("tableName", tableName);
        // Each branch compares against a SyncKey name. For example, updateSyncDate("FRIEND") picks
        // friendSyncKey, and if that field holds null, the stored updateDate becomes NULL.
        if (tableName.equals(SyncKey.FRIEND.name())) {
            syncKey = friendSyncKey;
        } else if (tableName.equals(SyncKey.BE_CUTOUT.name())) {
            syncKey = beCutoutSyncKey;
        } else if (tableName.equals(SyncKey.SERVER.name())) {
            syncKey = serverSyncKey;
        } else if (tableName.equals(SyncKey.COUNTRY_FILTER.name())) {
            syncKey = countryFilterSyncKey;
        } else if (tableName.equals(SyncKey.TOKEN_INFO.name())) {
            syncKey = tokenInfoSyncKey;
        } else if (tableName.equals(SyncKey.FRIEND_INFO.name())) {
            syncKey = friendInfoSyncKey;
        } else if (tableName.equals(SyncKey.MY_INFO.name())) {
            syncKey = myInfoSyncKey;
        } else if (tableName.equals(SyncKey.DEVICE_TOKEN.name())) {
            syncKey = deviceTokenSyncKey;
        } else if (tableName.equals(SyncKey.FRIEND_LIKE_IT.name())) {
            syncKey = friendLikeItSyncKey;
        } else if (tableName.equals(SyncKey.ITEM_OVERLAY.name())) {
            syncKey = itemOverlaySyncKey;
        } else if (tableName.equals(SyncKey.ITEM_STICKER.name())) {
            syncKey = itemStickerSyncKey;
        } else if (tableName.equals(SyncKey.ITEM_TIME_STICKER.name())) {
            syncKey = itemTimeStickerSyncKey;
        } else if (tableName.equals(SyncKey.ITEM_EMOTICON.name())) {
            syncKey = itemEmoticonSyncKey;
        } else {
            hasSyncKey = false;
        }
        // An unrecognised name leaves updateDate out of the values. A first insert then stores
        // NULL for it, and a later update changes only tableName, leaving the existing date as it
        // was.
        if (hasSyncKey) {
            values.put("updateDate", syncKey);
        }

        try {
            db.beginTransaction();
            // insertOrThrow throws an SQLException when the UNIQUE tableName already exists.
            // SQLite rolls back only the failed statement, so the transaction stays open and the
            // update in the catch runs inside it.
            db.insertOrThrow("SyncDate", null, values);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // Rewrites the existing row, matched by tableName, with the same values, then commits.
            db.update("SyncDate", values, "tableName=?", new String[]{tableName});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    public final ArrayList<FilterItemElement> getFilterItems(String type) {
        DebugLog.trace();

        ArrayList<FilterItemElement> list = new ArrayList<>();
        // Returns the itemId and title of each FilterItemTable row of the given type, in the order
        // SQLite returns them. The other columns are not read.
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT itemId,title FROM FilterItemTable WHERE type = ?;", new String[]{type});
        while (c.moveToNext()) {
            FilterItemElement item = new FilterItemElement(c.getString(c.getColumnIndex("itemId")), c.getString(c.getColumnIndex("title")));
            list.add(item);
        }
        return list;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLog.trace();
        // Runs only for a file with no schema yet and builds all eleven tables at version 6. Every
        // table has an AUTOINCREMENT _id key, and no column other than SyncDate's tableName is
        // unique, which is why several readers above resolve duplicate numbers by taking the last
        // row.
        db.execSQL("CREATE TABLE UserTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userCallNumber TEXT,"
                + "userName TEXT,"
                + "birthYear TEXT,"
                + "genderCode TEXT,"
                + "likeItCount TEXT,"
                + "countryCode TEXT,"
                + "languageCode TEXT,"
                + "timezone TEXT,"
                + "userStatus TEXT,"
                + "userStatusModDateGMT TEXT,"
                + "accountPauseStopDateGMT TEXT,"
                + "modDateGMT TEXT" + ");");

        // UserTable here includes likeItCount, so a new file already has the column that
        // updateUser checks for. It has no default, so rows inserted without it get NULL.
        db.execSQL("CREATE TABLE UserImgTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userCallNumber TEXT,"
                + "profileImg BLOB);");

        db.execSQL("CREATE TABLE FriendTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userCallNumber TEXT,"
                + "friendStatusCode TEXT,"
                + "alarm TEXT,"
                + "relationStatus INTEGER,"
                + "modDateGMT TEXT" + ");");

        db.execSQL("CREATE TABLE HistoryTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userCallNumber TEXT,"
                + "matchingTime TEXT" + ");");

        // The UNIQUE constraint on tableName is what makes insertOrThrow in updateSyncDate fail on
        // a second write and fall through to update.
        db.execSQL("CREATE TABLE SyncDate (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "tableName TEXT UNIQUE,"
                + "updateDate TEXT" + ");");

        db.execSQL("CREATE TABLE ChatHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "stanzaId TEXT,"
                + "userCallNumber TEXT,"
                + "isRecved INTEGER,"
                + "message TEXT,"
                + "type INTEGER,"
                + "time TEXT" + ");");

        db.execSQL("CREATE TABLE LastChatHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "stanzaId TEXT,"
                + "userCallNumber TEXT,"
                + "isRecved INTEGER,"
                + "message TEXT,"
                + "type INTEGER,"
                + "time TEXT" + ");");

        // command is declared TEXT although the insert methods put ints. With TEXT affinity the
        // ints are stored as text, and getChatHistory reads them back with getInt.
        db.execSQL("CREATE TABLE DirectCallHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "stanzaId TEXT,"
                + "userCallNumber TEXT,"
                + "roomId TEXT,"
                + "command TEXT,"
                + "time TEXT,"
                + "connectTime TEXT,"
                + "isReciever INTEGER" + ");");

        db.execSQL("CREATE TABLE BeCutoutTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userCallNumber TEXT" + ");");

        db.execSQL("CREATE TABLE UserLikeItTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "senderCallNumber TEXT,"
                + "receiverCallNumber TEXT,"
                + "likeItCount INTEGER" + ");");

        db.execSQL("CREATE TABLE FilterItemTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "itemId TEXT,"
                + "title TEXT,"
                + "type TEXT,"
                + "jsonData TEXT,"
                + "regDate TEXT,"
                + "expireDate TEXT" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // The switch runs in its own transaction. An exception is printed, the steps are
            // rolled back, and the method still returns normally.
            db.beginTransaction();
            // 이전 버전부터 이후 단계를 차례로 모두 적용한다
            switch (oldVersion) {
                // The cases fall through with no break. A file at version 2 runs every step from 2
                // to 5 in order, a version 4 file runs the likeItCount step and migrateTables, and
                // a version 5 file runs only migrateTables. Any other old version, such as 1,
                // matches no case and changes nothing.
                case 2:
                    db.execSQL("ALTER TABLE ChatHistory ADD COLUMN stanzaId TEXT DEFAULT null");
                    db.execSQL("ALTER TABLE DirectCallHistory ADD COLUMN stanzaId TEXT DEFAULT null");
                    db.execSQL("ALTER TABLE LastChatHistory ADD COLUMN stanzaId TEXT DEFAULT null");
                case 3:
                    db.execSQL("ALTER TABLE DirectCallHistory ADD COLUMN roomId TEXT DEFAULT null");
                case 4:
                    // The likeItCount columns added here do not survive. The case 5 step that
                    // follows rebuilds UserTable and HistoryTable without them, which is why
                    // getUser and updateUser check for the column.
                    db.execSQL("ALTER TABLE UserTable ADD COLUMN likeItCount TEXT DEFAULT 0");

                    db.execSQL("ALTER TABLE HistoryTable ADD COLUMN likeItCount TEXT DEFAULT 0");
                case 5:
                    migrateTables(db);
            }


            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds UserTable and HistoryTable in place. It creates the _new tables, collects users
     * from UserTable and from the user fields read out of HistoryTable rows, copies history
     * entries as number and time only, and moves missing images out of HistoryImgTable. It then
     * drops the old tables, renames the new ones and creates UserLikeItTable and FilterItemTable.
     */
    private static void migrateTables(SQLiteDatabase db) {

        HashMap<String, UserInfo> users = new HashMap<>();

        // UserTable_new has no likeItCount column, so after the rename the rebuilt UserTable lacks
        // it until updateUser adds it back.
        db.execSQL("CREATE TABLE UserTable_new" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userCallNumber TEXT,"
                + "userName TEXT,"
                + "birthYear TEXT,"
                + "genderCode TEXT,"
                + "countryCode TEXT,"
                + "languageCode TEXT,"
                + "timezone TEXT,"
                + "userStatus TEXT,"
                + "userStatusModDateGMT TEXT,"
                + "accountPauseStopDateGMT TEXT,"
                + "modDateGMT TEXT" + ");");

        db.execSQL("CREATE TABLE HistoryTable_new" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userCallNumber TEXT,"
                + "matchingTime TEXT" + ");");

        //User Table 데이터 이전
        Cursor cursor = db.rawQuery("SELECT * FROM UserTable;", null);
        // Users from UserTable go into the map first, keyed by number. A number repeated in
        // UserTable keeps its last row.
        while (cursor.moveToNext()) {
            String userCallNumber, userName, birthYear, genderCode, countryCode, languageCode, timezone, userStatus, userStatusModDateGMT, accountPauseStopDateGMT, modDateGMT;

            int userCallNumberIdx = cursor.getColumnIndex("userCallNumber");
            int userNameIdx = cursor.getColumnIndex("userName");
            int birthYearIdx = cursor.getColumnIndex("birthYear");
            int genderCodeIdx = cursor.getColumnIndex("genderCode");
            int countryCodeIdx = cursor.getColumnIndex("countryCode");
            int languageCodeIdx = cursor.getColumnIndex("languageCode");
            int timezoneIdx = cursor.getColumnIndex("timezone");
            int userStatusIdx = cursor.getColumnIndex("userStatus");
            int userStatusModDateGMTIdx = cursor.getColumnIndex("userStatusModDateGMT");
            int accountPauseStopDateGMTIdx = cursor.getColumnIndex("accountPauseStopDateGMT");
            int modDateGMTdx = cursor.getColumnIndex("modDateGMT");

            userCallNumber = cursor.getString(userCallNumberIdx);
            userName = cursor.getString(userNameIdx);
            birthYear = cursor.getString(birthYearIdx);
            genderCode = cursor.getString(genderCodeIdx);
            countryCode = cursor.getString(countryCodeIdx);
            languageCode = cursor.getString(languageCodeIdx);
            timezone = cursor.getString(timezoneIdx);
            userStatus = cursor.getString(userStatusIdx);
            userStatusModDateGMT = cursor.getString(userStatusModDateGMTIdx);
            accountPauseStopDateGMT = cursor.getString(accountPauseStopDateGMTIdx);
            modDateGMT = cursor.getString(modDateGMTdx);

            UserInfo user = new UserInfo();
            user.setUserCallNumber(userCallNumber);
            user.setUserName(userName);
            user.setBirthYear(birthYear);
            user.setGenderCode(genderCode);
            user.setCountryCode(countryCode);
            user.setLanguageCode(languageCode);
            user.setTimezone(timezone);
            user.setUserStatus(userStatus);
            user.setUserStatusModDateGMT(userStatusModDateGMT);
            user.setAccountPauseStopDateGMT(accountPauseStopDateGMT);
            user.setModDateGMT(modDateGMT);

            users.put(userCallNumber, user);

        }

        //History Table 데이터 이전 및 History Table의 사용자 기록을 User Table에 이전


        Cursor c = db.rawQuery("SELECT * FROM HistoryTable order by matchingTime desc;", null);
        // History is read newest matchingTime first. Every row is copied into HistoryTable_new,
        // but its user fields enter the map only when the number is new. UserTable data therefore
        // wins over history, and among history rows the newest wins: a number absent from
        // UserTable with matches at two times takes its user fields from the later match.
        while (c.moveToNext()) {
            String userCallNumber, userName, birthYear, genderCode, countryCode, languageCode, timezone, userStatus, userStatusModDateGMT, accountPauseStopDateGMT, modDateGMT, matchingTime;

            int userCallNumberIdx = c.getColumnIndex("userCallNumber");
            int userNameIdx = c.getColumnIndex("userName");
            int birthYearIdx = c.getColumnIndex("birthYear");
            int genderCodeIdx = c.getColumnIndex("genderCode");
            int countryCodeIdx = c.getColumnIndex("countryCode");
            int languageCodeIdx = c.getColumnIndex("languageCode");
            int timezoneIdx = c.getColumnIndex("timezone");
            int userStatusIdx = c.getColumnIndex("userStatus");
            int userStatusModDateGMTIdx = c.getColumnIndex("userStatusModDateGMT");
            int accountPauseStopDateGMTIdx = c.getColumnIndex("accountPauseStopDateGMT");
            int matchingTimeIdx = c.getColumnIndex("matchingTime");
            int modDateGMTdx = c.getColumnIndex("modDateGMT");

            userCallNumber = c.getString(userCallNumberIdx);
            userName = c.getString(userNameIdx);
            birthYear = c.getString(birthYearIdx);
            genderCode = c.getString(genderCodeIdx);
            countryCode = c.getString(countryCodeIdx);
            languageCode = c.getString(languageCodeIdx);
            timezone = c.getString(timezoneIdx);
            userStatus = c.getString(userStatusIdx);
            userStatusModDateGMT = c.getString(userStatusModDateGMTIdx);
            accountPauseStopDateGMT = c.getString(accountPauseStopDateGMTIdx);
            matchingTime = c.getString(matchingTimeIdx);
            modDateGMT = c.getString(modDateGMTdx);

            UserInfo user = new UserInfo();
            user.setUserCallNumber(userCallNumber);
            user.setUserName(userName);
            user.setBirthYear(birthYear);
            user.setGenderCode(genderCode);
            user.setCountryCode(countryCode);
            user.setLanguageCode(languageCode);
            user.setTimezone(timezone);
            user.setUserStatus(userStatus);
            user.setUserStatusModDateGMT(userStatusModDateGMT);
            user.setAccountPauseStopDateGMT(accountPauseStopDateGMT);
            user.setModDateGMT(modDateGMT);

            ContentValues newHisTableValues = new ContentValues();

            newHisTableValues.put("userCallNumber", userCallNumber);
            newHisTableValues.put("matchingTime", matchingTime);

            // The new history row keeps only userCallNumber and matchingTime. A history row's user
            // fields carry forward only through the users map.
            db.insert("HistoryTable_new", null, newHisTableValues);

            if (users.containsKey(userCallNumber)) {
                continue;
            } else {
                users.put(userCallNumber, user);
            }
        }

        // Each collected user becomes one UserTable_new row, so a number duplicated in the old
        // tables appears once in the new one. A failed insert is ignored and that user is dropped.
        for (Object key : users.keySet()) {
            UserInfo user = users.get(key.toString());

            ContentValues values;
            try {
                values = new ContentValues();
                values.put("userCallNumber", user.getUserCallNumber());
                values.put("userName", user.getUserName());
                values.put("birthYear", user.getBirthYear());
                values.put("genderCode", user.getGenderCode());
                values.put("countryCode", user.getCountryCode());
                values.put("languageCode", user.getLanguageCode());
                values.put("timezone", user.getTimezone());
                values.put("userStatus", user.getUserStatus());
                values.put("userStatusModDateGMT", user.getUserStatusModDateGMT());
                values.put("accountPauseStopDateGMT", user.getAccountPauseStopDateGMT());
                values.put("modDateGMT", user.getModDateGMT());
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            try {
                db.insert("UserTable_new", null, values);
            } catch (Exception e) {
                // 이전 실패는 무시한다
            }

        }

        //HistoryImgTable 의 이미지 중 UserImgTable 에 없는 것을 이전
        cursor = db.rawQuery("SELECT userCallNumber, profileImg FROM HistoryImgTable;", null);
        // Copies each HistoryImgTable image whose number has no UserImgTable row yet. A row is
        // skipped when either column is missing from the cursor or the number already has an
        // image. For a number repeated in HistoryImgTable, the first row read is therefore the one
        // kept.
        while (cursor.moveToNext()) {
            byte[] img;
            int userCallNumberIdx = cursor.getColumnIndex("userCallNumber");
            int profileImgdx = cursor.getColumnIndex("profileImg");
            if (userCallNumberIdx == -1 || profileImgdx == -1) continue;
            Cursor checkCursor = db.rawQuery("SELECT * FROM UserImgTable WHERE userCallNumber = ?;", new String[]{cursor.getString(userCallNumberIdx)});
            if (checkCursor.moveToNext()) continue;
            img = cursor.getBlob(profileImgdx);

            ContentValues values = new ContentValues();
            values.put("userCallNumber", cursor.getString(userCallNumberIdx));
            values.put("profileImg", img);
            db.insert("UserImgTable", null, values);
        }

        //기존 테이블 삭제
        db.execSQL("DROP TABLE IF EXISTS UserTable");
        //새 테이블의 이름 변경
        db.execSQL("ALTER TABLE UserTable_new" + " RENAME TO " + "UserTable");

        //기존 테이블 삭제
        db.execSQL("DROP TABLE IF EXISTS HistoryTable");
        //새 테이블의 이름 변경
        db.execSQL("ALTER TABLE HistoryTable_new" + " RENAME TO " + "HistoryTable");

        // HistoryImgTable is dropped only after the renames, once its images have been copied into
        // UserImgTable.
        db.execSQL("DROP TABLE IF EXISTS HistoryImgTable");

        // UserLikeItTable and FilterItemTable are created only here and in onCreate, so an
        // upgraded file gets them from this step. The definitions match those in onCreate.
        db.execSQL("CREATE TABLE UserLikeItTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "senderCallNumber TEXT,"
                + "receiverCallNumber TEXT,"
                + "likeItCount INTEGER" + ");");

        db.execSQL("CREATE TABLE FilterItemTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "itemId TEXT,"
                + "title TEXT,"
                + "type TEXT,"
                + "jsonData TEXT,"
                + "regDate TEXT,"
                + "expireDate TEXT" + ");");

    }
}
