/*
 * Can be set on any view of ChangeNameDialogActivity. A click reads nothing from the view and only
 * calls hideKeyboard on the activity captured at construction.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

/**
 * Click handler that ignores the clicked view and calls hideKeyboard on its activity.
 */
final class ChangeNameHideKeyboardClickListener implements View.OnClickListener {
    private final ChangeNameDialogActivity activity;

    public ChangeNameHideKeyboardClickListener(ChangeNameDialogActivity changeNameDialogActivity) {
        this.activity = changeNameDialogActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.hideKeyboard();
    }
}
