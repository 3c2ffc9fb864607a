/*
 * Click listener that closes the AddUserDialogActivity it was built with, by calling finish on it
 * whichever view was clicked.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

final class AddUserCloseListener implements View.OnClickListener {
    private final AddUserDialogActivity activity;

    public AddUserCloseListener(AddUserDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
