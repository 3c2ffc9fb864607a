/*
 * Drives the banner ad that CallFragment builds hidden. It shares the fragment's uiHandler,
 * progressView and adView, so a loaded banner only appears once the matching progress is off
 * screen, and a closed banner only logs. CallFragment hides the banner again when the matching
 * view shows.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.google.android.gms.ads.AdListener;

/**
 * Ad listener that reveals the ad view once an ad has loaded.
 */
final class CallBannerAdListener extends AdListener {
    final CallFragment callFragment;

    CallBannerAdListener(CallFragment fragment) {
        this.callFragment = fragment;
    }

    @Override
    public final void onAdLoaded() {
        super.onAdLoaded();
        new StringBuilder().append("CallFragment").append(this.callFragment.hashCode());
        DebugLog.debug();
        // Posted to uiHandler so the visibility change runs on that handler's thread. The ad stays
        // hidden while progressView is visible.
        this.callFragment.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted runnable runs, not when the ad loads, so a matching view
                // shown in between still keeps the banner hidden.
                if(callFragment.progressView.getVisibility() != View.VISIBLE)
                    callFragment.adView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public final void onAdClosed() {
        super.onAdClosed();
        new StringBuilder().append("CallFragment").append(this.callFragment.hashCode());
        DebugLog.debug();
    }
}
