/*
 * Dialog click listener holding the LoginActivity it was built with. A press on any button of its
 * dialog, whatever the index, calls the static LoginActivity.openStore with that activity.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.DialogInterface;

/**
 * Dialog button that sends the user to the store through LoginActivity.openStore.
 */
final class OpenStoreClickListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    OpenStoreClickListener(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        LoginActivity.openStore(this.activity);
    }
}
