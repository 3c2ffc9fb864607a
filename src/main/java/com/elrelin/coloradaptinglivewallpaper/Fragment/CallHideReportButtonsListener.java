/*
 * Routes a dialog button press to the static CallFragment.hideReportButtons, and holds no state
 * besides the fragment.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

/**
 * Dialog click handler; any button it is attached to calls hideReportButtons, ignoring dialog and
 * which.
 */
final class CallHideReportButtonsListener implements DialogInterface.OnClickListener {
    /**
     * Fixed at construction; every press acts on this same fragment.
     */
    private final CallFragment fragment;

    public CallHideReportButtonsListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    // android.content.DialogInterface$OnClickListener
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CallFragment.hideReportButtons(fragment);
    }
}
