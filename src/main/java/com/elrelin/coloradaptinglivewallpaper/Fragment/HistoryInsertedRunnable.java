package com.elrelin.coloradaptinglivewallpaper.Fragment;

import com.elrelin.coloradaptinglivewallpaper.Model.HistoryIconItem;
import com.elrelin.coloradaptinglivewallpaper.Model.HistoryItem;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.util.HashMap;

final class HistoryInsertedRunnable implements Runnable {
    private final HistoryFragment fragment;
    private final HashMap extras;
    public HistoryInsertedRunnable(HistoryFragment fragment, HashMap extras) {
        this.fragment = fragment;
        this.extras = extras;
    }

    @Override
    public final void run() {
        // The "userCallNumber" key in extras must hold the call number as a String.
        String userCallNumber = (String)extras.get("userCallNumber");
        // Log message is built, but the logger call takes no arguments
        new StringBuilder().append("historyInserted, ").append(userCallNumber);
        DebugLog.debug();
        HistoryItem insertedItem = AppDatabase.getInstance().getHistoryItem(userCallNumber);

        // Nothing is shown if the database has no history row for that number yet.
        if (insertedItem == null) {
            return;
        }

        byte[] raw = AppDatabase.getInstance().getProfileImg(userCallNumber);
        HistoryIconItem iconItem = new HistoryIconItem(raw, userCallNumber, insertedItem.getMatchingTime(), insertedItem.getUserInfo().getGenderCode());
        // The new icon goes to index 0 and becomes selected in both the adapter and the fragment,
        // so every older item's index grows by one.
        fragment.historyIcons.add(0, iconItem);
        fragment.historyAdapter.selectedPosition = 0;
        fragment.selectedPosition = 0;
        fragment.historyAdapter.notifyDataSetChanged();
        fragment.updateUI(userCallNumber);
    }
}
