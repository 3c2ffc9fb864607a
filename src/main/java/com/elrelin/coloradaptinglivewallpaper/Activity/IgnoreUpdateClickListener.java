/*
 * Connects a dialog button to the static LoginActivity.ignoreUpdateVersion. It passes the activity
 * and the version string stored at construction; the dialog and the button index it receives are
 * not used.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.DialogInterface;

/**
 * Dialog button that marks the given version as ignored; the version is fixed when the listener is
 * built.
 */
final class IgnoreUpdateClickListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;
    final String version;

    IgnoreUpdateClickListener(LoginActivity loginActivity, String version) {
        this.activity = loginActivity;
        this.version = version;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LoginActivity.ignoreUpdateVersion(this.activity, this.version);
    }
}
