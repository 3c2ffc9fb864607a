/*
 * Describes one friend relation: the friend's call number, the friend's UserInfo, a status code,
 * an alarm setting, an int relation status and a modification date in GMT kept as text. The
 * UserInfo is held in the field user but is reached only through getFriendUser and setFriendUser.
 */
package com.elrelin.coloradaptinglivewallpaper.Model;

public class FriendItem {
    private String friendUserCallNumber;
    /**
     * Kept by reference, so later changes made to the UserInfo object are visible through this
     * item.
     */
    private UserInfo user;
    private String friendStatusCode;
    private String alarm;
    /**
     * An int, unlike friendStatusCode, which is a String; the two are set independently.
     */
    private int relationStatus;
    private String modDateGMT;

    /**
     * Leaves every reference field null and relationStatus 0.
     */
    public FriendItem() { }

    /**
     * Assigns all six fields as given, with no null checks.
     */
    public FriendItem(String friendUserCallNumber, UserInfo user, String friendStatusCode, String alarm, int relationStatus, String modDateGMT) {
        this.friendUserCallNumber = friendUserCallNumber;
        this.user = user;
        this.friendStatusCode = friendStatusCode;
        this.alarm = alarm;
        this.relationStatus = relationStatus;
        this.modDateGMT = modDateGMT;
    }

    public String getAlarm() {
        return alarm;
    }

    public String getFriendStatusCode() {
        return friendStatusCode;
    }

    /**
     * Returns the field named user.
     */
    public UserInfo getFriendUser() {
        return user;
    }

    public String getFriendUserCallNumber() {
        return friendUserCallNumber;
    }

    public String getModDateGMT() {
        return modDateGMT;
    }

    public int getRelationStatus() {
        return relationStatus;
    }

    public void setAlarm(String alarm) {
        this.alarm = alarm;
    }

    public void setFriendStatusCode(String friendStatusCode) {
        this.friendStatusCode = friendStatusCode;
    }

    /**
     * Replaces the field named user; the call number stored here is not updated to match.
     */
    public void setFriendUser(UserInfo friendUser) {
        this.user = friendUser;
    }

    public void setFriendUserCallNumber(String friendUserCallNumber) {
        this.friendUserCallNumber = friendUserCallNumber;
    }

    public void setModDateGMT(String modDateGMT) {
        this.modDateGMT = modDateGMT;
    }

    public void setRelationStatus(int relationStatus) {
        this.relationStatus = relationStatus;
    }

    @Override
    public String toString() {
        // Prints only the call number, the user and modDateGMT; the user appears through
        // UserInfo.toString, or as "null".
        return "FriendItem{ friendUserCallNumber=" +  friendUserCallNumber +
        ", user=" +  user +
        ", modDateGMT=" +  modDateGMT +
        "}";
    }
}
