/*
 * A plain mutable holder with no validation in its setters. A new instance has a null sender and
 * receiver and a count of 0 until it is filled from a row.
 */
package com.elrelin.coloradaptinglivewallpaper.Model;

/**
 * One UserLikeItTable row: how many likes sender has given receiver.
 */
public class LikeItModel {
    private String sender;
    private String receiver;
    private int likeItCount;

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public int getLikeItCount() {
        return likeItCount;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setLikeItCount(int likeItCount) {
        this.likeItCount = likeItCount;
    }
}
