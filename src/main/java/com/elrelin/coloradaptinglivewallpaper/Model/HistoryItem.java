/*
 * Links a UserInfo to the matching time string it was recorded with; both are set at construction
 * and can be replaced.
 */
package com.elrelin.coloradaptinglivewallpaper.Model;

public class HistoryItem {
    private UserInfo userInfo;
    private String matchingTime;

    /**
     * Stores both values as given; the time is not parsed.
     */
    public HistoryItem(UserInfo userInfo, String matchingTime) {
        this.userInfo = userInfo;
        this.matchingTime = matchingTime;
    }

    public String getMatchingTime() {
        return matchingTime;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setMatchingTime(String matchingTime) {
        this.matchingTime = matchingTime;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
