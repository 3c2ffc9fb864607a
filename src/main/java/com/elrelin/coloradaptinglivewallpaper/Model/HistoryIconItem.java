/*
 * Holds the data for one history icon: the user's image bytes, call number, matching time and
 * gender code. It also holds an int image hash key that starts at the sentinel -1 until a caller
 * assigns one.
 */
package com.elrelin.coloradaptinglivewallpaper.Model;

public class HistoryIconItem {
    /**
     * Sentinel meaning no hash key has been assigned yet.
     */
    private final static int NO_HASH_KEY = -1;

    private byte[] userImage;
    private String userCallNumber;
    private String matchingTime;
    private String genderCode;
    /**
     * Not computed from userImage here; it changes only through setImageHashKey.
     */
    private int imageHashKey;

    /**
     * Sets the hash key to -1 first, so a new item always reports that no key has been assigned.
     * The image array is stored by reference, not copied.
     */
    public HistoryIconItem(byte[] userImage, String userCallNumber, String matchingTime, String genderCode) {
        this.imageHashKey = NO_HASH_KEY;

        this.userImage = userImage;
        this.userCallNumber = userCallNumber;
        this.matchingTime = matchingTime;
        this.genderCode = genderCode;
    }

    public String getGenderCode() {
        return genderCode;
    }

    public int getImageHashKey() {
        return imageHashKey;
    }

    public String getMatchingTime() {
        return matchingTime;
    }

    public String getUserCallNumber() {
        return userCallNumber;
    }

    public byte[] getUserImage() {
        return userImage;
    }

    public void setGenderCode(String genderCode) {
        this.genderCode = genderCode;
    }

    /**
     * Any int is accepted, including -1, which makes the item look unassigned again.
     */
    public void setImageHashKey(int imageHashKey) {
        this.imageHashKey = imageHashKey;
    }

    public void setMatchingTime(String matchingTime) {
        this.matchingTime = matchingTime;
    }

    public void setUserCallNumber(String userCallNumber) {
        this.userCallNumber = userCallNumber;
    }

    /**
     * Does not reset imageHashKey, so a key set for the old image remains.
     */
    public void setUserImage(byte[] userImage) {
        this.userImage = userImage;
    }
}
