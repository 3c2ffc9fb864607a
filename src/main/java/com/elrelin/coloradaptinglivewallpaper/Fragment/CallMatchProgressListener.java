/*
 * Animator listener for the match progress animation; only the cancel and end callbacks do work.
 * Cancel hands cleanup to the fragment's cancelProgress. End reads the fragment's cancelled flag
 * and, when it is clear, saves the match history. It then gives the parent pager's
 * matchedUserNumber and getRequiredTokenCodes() to that pager's onProgressDone. Both callbacks act
 * on the same fragment, so the cancelled state decides whether the end callback reports.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.animation.Animator;

import com.elrelin.coloradaptinglivewallpaper.listener.ProgressListener;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

/**
 * Listener on the match progress animation that reports completion to the parent pager.
 */
final class CallMatchProgressListener implements Animator.AnimatorListener {
    /**
     * The fragment whose cancelled flag is read and whose parent must be a CallPagerFragment.
     */
    final CallFragment fragment;

    CallMatchProgressListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        new StringBuilder().append("CallFragment").append(this.fragment.hashCode());
        DebugLog.debug();
        // Animator.cancel() calls onAnimationCancel and then onAnimationEnd, so this cleanup plus
        // the cancelled check below keep a cancelled run from reporting done.
        this.fragment.cancelProgress();
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        new StringBuilder().append("CallFragment").append(this.fragment.hashCode());
        new StringBuilder().append("onAnimationEnd 1 ").append(this.fragment.cancelled);
        DebugLog.debug();

        // Only an uncancelled run reports, passing the matched user and the tokens the filters
        // need.
        if (!this.fragment.cancelled) {
            // 프로그레스 끝
            CallPagerFragment pagerFragment = ((CallPagerFragment) this.fragment.getParentFragment());
            new StringBuilder().append("CallPagerFragment").append(pagerFragment.hashCode());
            new StringBuilder().append("onProgressDone, isConnected : ").append(pagerFragment.isMatchActive);
            // The match is kept: it goes into the history, and the pager holds the call.
            this.fragment.saveMatchHistory();
            ProgressListener listener = pagerFragment;
            if (listener != null) {
                listener.onProgressDone(pagerFragment.matchedUserNumber, pagerFragment.getRequiredTokenCodes());
            }
        }
    }
}
