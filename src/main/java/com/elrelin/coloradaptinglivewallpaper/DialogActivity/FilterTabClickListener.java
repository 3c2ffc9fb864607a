/*
 * Opens the filter tab of the direct call by delegating to DirectCallActivity.showFilterTab.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

/**
 * A click calls showFilterTab on the activity. The clicked view itself is not used.
 */
final class FilterTabClickListener implements View.OnClickListener {
    /**
     * Fixed at construction and passed to showFilterTab on every click.
     */
    private final DirectCallActivity activity;

    public FilterTabClickListener(DirectCallActivity directCallActivity) {
        this.activity = directCallActivity;
    }

    @Override
    public final void onClick(View view) {
        DirectCallActivity.showFilterTab(this.activity);
    }
}
