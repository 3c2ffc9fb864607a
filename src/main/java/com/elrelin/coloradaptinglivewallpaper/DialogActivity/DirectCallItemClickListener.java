/*
 * Forwards list row clicks to DirectCallActivity.onChatListItemClick with the held activity and
 * the clicked position. The parent view, the clicked view and the row id are not used.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;
import android.widget.AdapterView;

final class DirectCallItemClickListener implements AdapterView.OnItemClickListener {
    private final DirectCallActivity activity;

    public DirectCallItemClickListener(DirectCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DirectCallActivity.onChatListItemClick(activity, position);
    }
}
