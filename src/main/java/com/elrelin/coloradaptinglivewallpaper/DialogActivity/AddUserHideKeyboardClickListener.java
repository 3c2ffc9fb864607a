/*
 * Can be attached to any view, since the clicked view is ignored. The only effect of a click is
 * hideKeyboard on the activity captured at construction.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

/**
 * Click handler that ignores the view and calls hideKeyboard on its activity.
 */
final class AddUserHideKeyboardClickListener implements View.OnClickListener {
    private final AddUserDialogActivity activity;

    public AddUserHideKeyboardClickListener(AddUserDialogActivity addUserDialogActivity) {
        this.activity = addUserDialogActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.hideKeyboard();
    }
}
