/*
 * Click listener for the confirm button of the blocked-account dialog; it finishes the login
 * activity, reached through the response handler that created it.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.DialogInterface;

/**
 * Confirm button of the left or suspended account dialog: it closes the login screen.
 */
final class BlockedAccountConfirmListener
    implements DialogInterface.OnClickListener
{

    final AutoLoginResponseHandler callback;

    BlockedAccountConfirmListener(AutoLoginResponseHandler callback)
    {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        callback.loginActivity.finish();
    }
}
