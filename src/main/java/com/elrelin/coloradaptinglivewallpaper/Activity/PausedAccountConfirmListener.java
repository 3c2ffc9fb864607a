/*
 * Holds the AutoLoginResponseHandler it was created for. On a click, it finishes that handler's
 * loginActivity and ignores both the dialog and the button index.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.DialogInterface;

/**
 * Confirm button of the paused-account dialog: it closes the login screen.
 */
final class PausedAccountConfirmListener
    implements DialogInterface.OnClickListener
{

    /**
     * Kept only to reach its loginActivity field.
     */
    final AutoLoginResponseHandler callback;

    PausedAccountConfirmListener(AutoLoginResponseHandler callback)
    {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        callback.loginActivity.finish();
    }
}
