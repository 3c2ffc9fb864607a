/*
 * Holds a user's profile as twelve String fields: identity, demographics, locale, counters, status
 * and several GMT dates. It is filled either by the twelve-argument constructor or by the setters
 * after the no-argument constructor, and the getters return the stored values unchanged. Other
 * model classes, such as FriendItem and HistoryItem, hold a UserInfo by reference.
 */
package com.elrelin.coloradaptinglivewallpaper.Model;

public class UserInfo {
    /**
     * Every field is a String, including values that look numeric such as birthYear and
     * likeItCount. No parsing or range check takes place here.
     */
    private String userCallNumber;
    private String userName;
    private String birthYear;
    private String genderCode;
    private String countryCode;
    private String languageCode;
    /**
     * Kept as text, so a caller that needs the count as a number must parse it.
     */
    private String likeItCount;
    private String timezone;
    private String userStatus;
    /**
     * The date fields ending in GMT are held as unparsed strings. This class never updates them on
     * its own when userStatus or other fields change.
     */
    private String userStatusModDateGMT;
    private String accountPauseStopDateGMT;
    private String modDateGMT;

    /**
     * Leaves all twelve fields null for setter-based filling.
     */
    public UserInfo() { }

    /**
     * The argument order puts likeItCount before languageCode, the reverse of the field
     * declarations. Because every parameter is a String, a call that mixes up any two of them
     * still compiles and stores the wrong value.
     */
    public UserInfo(String userCallNumber, String userName, String birthYear, String genderCode, String countryCode, String likeItCount, String languageCode, String timezone, String userStatus, String userStatusModDateGMT, String accountPauseStopDateGMT, String modDateGMT) {
        this.userCallNumber = userCallNumber;
        this.userName = userName;
        this.birthYear = birthYear;
        this.genderCode = genderCode;
        this.countryCode = countryCode;
        this.likeItCount = likeItCount;
        this.languageCode = languageCode;
        this.timezone = timezone;
        this.userStatus = userStatus;
        this.userStatusModDateGMT = userStatusModDateGMT;
        this.accountPauseStopDateGMT = accountPauseStopDateGMT;
        this.modDateGMT = modDateGMT;
    }

    /**
     * The getters and setters below are listed in alphabetical order, not field order. Each one
     * reads or writes exactly its own field.
     */
    public String getAccountPauseStopDateGMT() {
        return accountPauseStopDateGMT;
    }

    public String getBirthYear() {
        return birthYear;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getGenderCode() {
        return genderCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * Returns the stored text as is, which may be null after the no-argument constructor.
     */
    public String getLikeItCount() {
        return likeItCount;
    }

    public String getModDateGMT() {
        return modDateGMT;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getUserCallNumber() {
        return userCallNumber;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public String getUserStatusModDateGMT() {
        return userStatusModDateGMT;
    }

    public void setAccountPauseStopDateGMT(String accountPauseStopDateGMT) {
        this.accountPauseStopDateGMT = accountPauseStopDateGMT;
    }

    public void setBirthYear(String birthYear) {
        this.birthYear = birthYear;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setGenderCode(String genderCode) {
        this.genderCode = genderCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setLikeItCount(String likeItCount) {
        this.likeItCount = likeItCount;
    }

    public void setModDateGMT(String modDateGMT) {
        this.modDateGMT = modDateGMT;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setUserCallNumber(String userCallNumber) {
        this.userCallNumber = userCallNumber;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Changing the status does not change userStatusModDateGMT; callers must set that field
     * separately.
     */
    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    public void setUserStatusModDateGMT(String userStatusModDateGMT) {
        this.userStatusModDateGMT = userStatusModDateGMT;
    }

    @Override
    public String toString() {
        // Starts with accountPauseStopDateGMT and then follows the field order. Every value is
        // quoted, and null values print as 'null'.
        return "UserInfo{" +
                "accountPauseStopDateGMT='" + accountPauseStopDateGMT + '\'' +
                ", userCallNumber='" + userCallNumber + '\'' +
                ", userName='" + userName + '\'' +
                ", birthYear='" + birthYear + '\'' +
                ", genderCode='" + genderCode + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", languageCode='" + languageCode + '\'' +
                ", likeItCount='" + likeItCount + '\'' +
                ", timezone='" + timezone + '\'' +
                ", userStatus='" + userStatus + '\'' +
                ", userStatusModDateGMT='" + userStatusModDateGMT + '\'' +
                ", modDateGMT='" + modDateGMT + '\'' +
                '}';
    }
}
