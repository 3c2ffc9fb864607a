package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.DialogInterface;

/**
 * Confirm button of the left or suspended account dialog: it closes the login screen.
 */
final class LoginActivity$24$4
    implements DialogInterface.OnClickListener
{

    final LoginActivity$24 callback;

    LoginActivity$24$4(LoginActivity$24 callback)
    {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        callback.loginActivity.finish();
    }
}
