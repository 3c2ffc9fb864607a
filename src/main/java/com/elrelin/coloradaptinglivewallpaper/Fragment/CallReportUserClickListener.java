/*
 * Connects a view click to CallFragment.reportUser, and the listener keeps no state beyond its
 * fragment.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

/**
 * Any click on the bound view calls CallFragment.reportUser for the captured fragment.
 */
final class CallReportUserClickListener implements View.OnClickListener {
    /**
     * Every click reports through this same fragment.
     */
    private final CallFragment fragment;

    public CallReportUserClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    // android.view.View$OnClickListener
    @Override
    public final void onClick(View v) {
        CallFragment.reportUser(fragment);
    }
}
