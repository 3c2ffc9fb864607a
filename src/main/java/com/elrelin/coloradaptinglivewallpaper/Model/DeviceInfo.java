/*
 * Keeps one DeviceInfo for the whole process, created eagerly when the class loads. getImei
 * returns whatever setImei last stored, and the field is not synchronized or volatile between
 * threads.
 */
package com.elrelin.coloradaptinglivewallpaper.Model;

/**
 * Process-wide holder for the device's IMEI; it stays null until setImei is called (LoginActivity
 * sets it once READ_PHONE_STATE is granted).
 */
public class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();

    private String imei;

    private DeviceInfo() { }

    public static DeviceInfo getInstance() {
        return instance;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }
}
