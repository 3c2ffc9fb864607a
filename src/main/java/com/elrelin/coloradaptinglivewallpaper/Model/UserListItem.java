/*
 * Prepares one row of a user list from a FriendItem: the image bytes, the friend, and a name and
 * country code copied from the friend's UserInfo. A clock text and an image hash key, starting at
 * -1, are filled in later through setters.
 */
package com.elrelin.coloradaptinglivewallpaper.Model;

public class UserListItem {
    /**
     * Sentinel meaning no hash key has been assigned yet.
     */
    private final static int NO_HASH_KEY = -1;

    private byte[] userImage;
    private String userName;
    private String countryCode;
    private String clockText;
    private FriendItem friendItem;
    private int imageHashKey;

    /**
     * Requires a non-null friendItem whose getFriendUser() is also non-null; otherwise a
     * NullPointerException is thrown.
     */
    public UserListItem(byte[] userImage, FriendItem friendItem) {
        this.imageHashKey = NO_HASH_KEY;

        this.userImage = userImage;
        this.friendItem = friendItem;

        // Copies the name and country code once. Later changes to the UserInfo, or a call to
        // setFriendItem, do not refresh them.
        this.userName = friendItem.getFriendUser().getUserName();
        this.countryCode = friendItem.getFriendUser().getCountryCode();
    }

    /**
     * Null until setClockText is called, since the constructor never sets it.
     */
    public String getClockText() {
        return clockText;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public FriendItem getFriendItem() {
        return friendItem;
    }

    public int getImageHashKey() {
        return imageHashKey;
    }

    public byte[] getUserImage() {
        return userImage;
    }

    public String getUserName() {
        return userName;
    }

    public void setClockText(String clockText) {
        this.clockText = clockText;
    }

    /**
     * Replaces only the reference; userName and countryCode still hold the values copied from the
     * earlier friend.
     */
    public void setFriendItem(FriendItem friendItem) {
        this.friendItem = friendItem;
    }

    public void setImageHashKey(int imageHashKey) {
        this.imageHashKey = imageHashKey;
    }

    public void setUserImage(byte[] userImage) {
        this.userImage = userImage;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
