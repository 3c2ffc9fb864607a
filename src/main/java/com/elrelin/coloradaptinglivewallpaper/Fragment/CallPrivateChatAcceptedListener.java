/*
 * Routes a dialog button press to the static CallFragment.hideReportButtonsOnCall, for the
 * fragment given at construction.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class CallPrivateChatAcceptedListener implements DialogInterface.OnClickListener {
    /**
     * The only state; the dialog and the pressed button never reach the fragment.
     */
    private final CallFragment fragment;
    public CallPrivateChatAcceptedListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Ignores the dialog and the button; it only hides the report buttons.
        CallFragment.hideReportButtonsOnCall(fragment);
    }
}
