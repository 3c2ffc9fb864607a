/*
 * Opens ChatDialogActivity for the userCallNumber of the adapter item at the tapped position.
 * Afterwards it shows the fragment's interstitial ad if one has loaded.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.elrelin.coloradaptinglivewallpaper.DialogActivity.ChatDialogActivity;

final class ChatRoomItemClickListener implements AdapterView.OnItemClickListener {
    final ChatRoomFragment owner;

    ChatRoomItemClickListener(ChatRoomFragment fragment) {
        owner = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Intent intent = new Intent(owner.getContext(), ChatDialogActivity.class);

        intent.putExtra("userCallNumber", owner.adapter.getItem(position).userCallNumber);
        // FLAG_ACTIVITY_NO_USER_ACTION keeps the current activity's onUserLeaveHint from firing
        // for this launch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Started from the host activity, so the result for request code 2020 goes to the
        // activity's onActivityResult, not this fragment's.
        owner.getActivity().startActivityForResult(intent, 2020);
        if(owner.interstitialAd.isLoaded()){
            owner.interstitialAd.show();
        }
    }
}
