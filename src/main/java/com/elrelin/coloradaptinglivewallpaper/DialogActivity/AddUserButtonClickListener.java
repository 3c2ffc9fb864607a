package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

/**
 * Click handler that ignores the view and calls resolveFriendStatus on its activity.
 */
final class AddUserButtonClickListener implements View.OnClickListener {
    private final AddUserDialogActivity activity;

    public AddUserButtonClickListener(AddUserDialogActivity addUserDialogActivity) {
        this.activity = addUserDialogActivity;
    }

    @Override
    public final void onClick(View view) {
        AddUserDialogActivity.resolveFriendStatus(this.activity);
    }
}
