package com.elrelin.coloradaptinglivewallpaper.Fragment;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

final class ChatRoomFragment$5 extends TypeToken<HashMap<String, Integer>> {
    final ChatRoomFragment owner;

    ChatRoomFragment$5(ChatRoomFragment fragment) {
        super();
        owner = fragment;
    }
}
