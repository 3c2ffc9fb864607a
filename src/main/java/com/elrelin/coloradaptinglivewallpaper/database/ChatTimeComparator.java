/*
 * One stateless INSTANCE serves every sort. Two null times compare as equal, so a stable sort such
 * as Collections.sort keeps them in input order. Non-null times are compared with
 * String.compareTo, so every time must use the same zero-padded format for text order to match
 * time order.
 */
package com.elrelin.coloradaptinglivewallpaper.database;

import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;

import java.util.Comparator;

/**
 * Orders chat entries oldest first. Times are "yyyy-MM-dd HH:mm:ss.SSS" strings, so text order is
 * time order; a null time sorts first.
 */
public final class ChatTimeComparator implements Comparator<ChatContent> {

    public static final ChatTimeComparator INSTANCE = new ChatTimeComparator();

    private ChatTimeComparator() {
    }

    @Override
    public int compare(ChatContent a, ChatContent b) {
        String t1 = a.getTime();
        String t2 = b.getTime();
        if (t1 == null || t2 == null) {
            return t1 == null ? (t2 == null ? 0 : -1) : 1;
        }
        return t1.compareTo(t2);
    }
}
