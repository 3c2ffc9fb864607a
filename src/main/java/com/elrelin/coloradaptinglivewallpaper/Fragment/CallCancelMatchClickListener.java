/*
 * Serves both the disconnect and the cancel-match buttons, working on CallFragment's package
 * fields in a set order. Queued messages are dropped and the cancelled flag is set before the
 * progress animator stops. The page is hidden before CallPagerFragment.cancelMatch takes over.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

/**
 * Click handler that abandons the current match. It shows a loaded interstitial, drops pending
 * 1018/1019 messages, hides the call views and asks the parent pager to cancel.
 */
final class CallCancelMatchClickListener implements View.OnClickListener {
    final CallFragment callFragment;

    CallCancelMatchClickListener(CallFragment fragment) {
        this.callFragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        if (this.callFragment.interstitialAd.isLoaded()) {
            this.callFragment.interstitialAd.show();
        }
        new StringBuilder().append("CallFragment").append(this.callFragment.hashCode());
        DebugLog.info();
        // Dropping a queued 1019 keeps a first remote frame that is already waiting from showing
        // the call after this cancel; showCall also checks cancelled.
        this.callFragment.uiHandler.removeMessages(1019);
        this.callFragment.uiHandler.removeMessages(1018);
        // Set before the animator is cancelled so onAnimationEnd in the progress listener sees it
        // and does not report progress done.
        this.callFragment.cancelled = true;
        if (this.callFragment.progressAnimator != null) {
            this.callFragment.progressAnimator.cancel();
        }
        // A dialog is only closed when one is kept; the 1005 handler dismisses it if shown and
        // clears waitingDialog.
        if (this.callFragment.waitingDialog != null) {
            this.callFragment.uiHandler.sendEmptyMessage(1005);
        }
        this.callFragment.advertiseView.setVisibility(View.GONE);
        this.callFragment.progressView.setVisibility(View.GONE);
        this.callFragment.rootView.findViewById(R.id.btn_like).setVisibility(View.GONE);
        // The views are hidden before the pager is told, and the parent must be a
        // CallPagerFragment or the cast throws ClassCastException.
        this.callFragment.hideCallViews();
        ((CallPagerFragment) this.callFragment.getParentFragment()).cancelMatch();
    }
}
