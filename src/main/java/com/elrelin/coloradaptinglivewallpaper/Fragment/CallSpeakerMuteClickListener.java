/*
 * Click listener that passes both its fragment and the clicked view to
 * CallFragment.toggleSpeakerMute.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class CallSpeakerMuteClickListener implements View.OnClickListener {
    /**
     * The fragment passed along with each clicked view.
     */
    final CallFragment callFragment;

    CallSpeakerMuteClickListener(CallFragment fragment) {
        this.callFragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Delegates to static toggleSpeakerMute, passing the clicked view along.
        CallFragment.toggleSpeakerMute(this.callFragment, view);
    }
}
