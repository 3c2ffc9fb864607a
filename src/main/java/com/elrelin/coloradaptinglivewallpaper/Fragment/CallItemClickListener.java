/*
 * Forwards list item clicks to CallFragment.handleChatItemSelected with the owning fragment and
 * the clicked position; the clicked view and row id are ignored.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;
import android.widget.AdapterView;

final class CallItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    private final CallFragment fragment;
    public CallItemClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView parent, View v, int position, long id) {
        CallFragment.handleChatItemSelected(fragment, position);
    }
}
