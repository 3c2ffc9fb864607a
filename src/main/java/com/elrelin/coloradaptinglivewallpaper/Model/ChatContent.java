/*
 * Holds one chat entry: its text, an int type code, whether it was received, a timestamp string
 * and an optional image byte array. The three-argument constructor stamps the current time, while
 * the four-argument one takes the time string from the caller. All other state is read and
 * replaced through plain getters and setters.
 */
package com.elrelin.coloradaptinglivewallpaper.Model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ChatContent {
    private String msg;
    private String time;
    private int type;
    private boolean isRecved;

    /**
     * The declared codes for type run from 10 to 17, but neither the constructors nor setType
     * check that type holds one of them.
     */
    final static public int TYPE_CHAT_MESSAGE = 10;
    final static public int TYPE_IMAGE_CONTENT = 11;
    final static public int TYPE_VIDEO_CONTENT = 12;
    final static public int TYPE_AUDIO_CONTENT = 13;
    final static public int TYPE_FILE_CONTENT = 14;
    final static public int TYPE_DIRECT_CALL_CANCEL = 15;
    final static public int TYPE_DIRECT_CALL_REJECT = 16;
    final static public int TYPE_DIRECT_CALL_SUCCESS = 17;
    final static public String TRANSLATE_SEPERATOR = "\u11a0";

    /**
     * No constructor sets this, so it stays null until setImage is called; the array is kept by
     * reference, not copied.
     */
    private byte[] image;

    /**
     * Leaves msg, time and image null, type 0 (which is none of the declared codes) and isRecved
     * false.
     */
    public ChatContent() { }

    public ChatContent(boolean isRecved, int type, String msg) {
        this.isRecved = isRecved;
        this.type = type;
        this.msg = msg;

        // Formats the current moment in the default time zone with millisecond precision, so the
        // pattern always yields 23 characters. A new SimpleDateFormat is built on each call.
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Calendar.getInstance().getTime());
    }

    /**
     * Stores time exactly as given, with no check that it matches the pattern used by the other
     * constructor.
     */
    public ChatContent(boolean isRecved, int type, String msg, String time) {
        this.isRecved = isRecved;
        this.msg = msg;
        this.time = time;
        this.type = type;
    }

    public byte[] getImage() {
        return image;
    }

    public String getMsg() {
        return msg;
    }

    public String getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public boolean isRecved() {
        return isRecved;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRecved(boolean recved) {
        isRecved = recved;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Leaves out the image array.
        return "ChatContent{" +
                "msg='" + msg + '\'' +
                ", time='" + time + '\'' +
                ", type=" + type +
                ", isRecved=" + isRecved +
                '}';
    }
}
