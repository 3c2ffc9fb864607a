/*
 * Click listener whose only work is handing its fragment and the clicked view to
 * CallFragment.reportRendererFrame.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class CallReportClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; the view changes per click, the fragment does not.
     */
    private final CallFragment fragment;

    public CallReportClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    // android.view.View$OnClickListener
    @Override
    public final void onClick(View v) {
        // Unlike the other click handlers here, this one passes the clicked view on to
        // reportRendererFrame.
        CallFragment.reportRendererFrame(fragment, v);
    }
}
