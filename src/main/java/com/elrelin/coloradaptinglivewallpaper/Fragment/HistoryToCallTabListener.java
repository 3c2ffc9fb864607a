/*
 * Click listener that highlights the call pager tab and moves the main activity's view pager to
 * page 3.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.R;

final class HistoryToCallTabListener implements android.view.View.OnClickListener {
    private final HistoryFragment fragment;
    public HistoryToCallTabListener(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = (MainActivity)fragment.getActivity();
        activity.highlightTab(R.id.main_tab_callpager);
        // Page index 3 is paired with the call pager tab highlighted on the line above.
        activity.viewPager.setCurrentItem(3);
    }
}
