/*
 * Holds one option for a custom radio control: a description, a value string and a lock flag. The
 * lock flag defaults to false unless the three-argument constructor sets it.
 */
package com.elrelin.coloradaptinglivewallpaper.Model;

public class CustomRadioItem {
    private boolean isLock;
    private String desc;
    private String value;

    /**
     * Same as the three-argument form with isLock set to false.
     */
    public CustomRadioItem(String desc, String value) {
        this.desc = desc;
        this.value = value;
        this.isLock = false;
    }

    /**
     * Stores desc, value and isLock as passed, with no checks.
     */
    public CustomRadioItem(String desc, String value, boolean isLock) {
        this.desc = desc;
        this.value = value;
        this.isLock = isLock;
    }

    public String getDesc() {
        return desc;
    }

    public String getValue() {
        return value;
    }

    public boolean isLock() {
        return isLock;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setLock(boolean lock) {
        isLock = lock;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
