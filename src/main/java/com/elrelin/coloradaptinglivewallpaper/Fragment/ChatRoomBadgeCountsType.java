/*
 * Gson TypeToken subclass; subclassing lets Gson read the full HashMap<String, Integer> type at
 * runtime despite erasure.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

final class ChatRoomBadgeCountsType extends TypeToken<HashMap<String, Integer>> {
    final ChatRoomFragment owner;

    ChatRoomBadgeCountsType(ChatRoomFragment fragment) {
        super();
        owner = fragment;
    }
}
