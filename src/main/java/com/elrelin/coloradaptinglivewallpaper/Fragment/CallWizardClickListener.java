/*
 * Click listener that sends its fragment to the static CallFragment.restoreFilter and ignores the
 * clicked view.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class CallWizardClickListener implements View.OnClickListener {
    private final CallFragment fragment;
    public CallWizardClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Any click on this view only calls CallFragment.restoreFilter.
        CallFragment.restoreFilter(fragment);
    }
}
