/*
 * Pairs a message text with the user call number it belongs to, both set at construction and
 * replaceable through setters.
 */
package com.elrelin.coloradaptinglivewallpaper.Model;

public class ChattingMessage {
    private String userCallNumber;
    private String msg;

    /**
     * Both values are stored as given; null is accepted for either.
     */
    public ChattingMessage(String userCallNumber, String msg) {
        this.userCallNumber = userCallNumber;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public String getUserCallNumber() {
        return userCallNumber;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setUserCallNumber(String userCallNumber) {
        this.userCallNumber = userCallNumber;
    }

    @Override
    public String toString() {
        // Prints msg before userCallNumber, with both values quoted.
        return "ChattingMessage{" +
                "msg='" + msg + '\'' +
                ", userCallNumber='" + userCallNumber + '\'' +
                '}';
    }
}
