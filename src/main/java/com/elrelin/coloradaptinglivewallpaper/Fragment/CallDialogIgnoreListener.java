/*
 * A stateless dialog button handler with one shared instance for any dialog; every click,
 * regardless of the button pressed, only calls CallFragment.doNothingOnCreateView.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class CallDialogIgnoreListener implements DialogInterface.OnClickListener {
    public static final CallDialogIgnoreListener instance = new CallDialogIgnoreListener();

    private CallDialogIgnoreListener() {
    }

    // android.content.DialogInterface$OnClickListener
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CallFragment.doNothingOnCreateView();
    }
}
