/*
 * Routes editor actions from a search field to the static
 * AddUserDialogActivity.onSearchEditorAction, passing the activity, the EditText stored at
 * construction and the action id.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

final class AddUserEditorActionListener implements TextView.OnEditorActionListener {
    private final AddUserDialogActivity activity;
    private final EditText editText;

    public AddUserEditorActionListener(AddUserDialogActivity addUserDialogActivity, EditText editText) {
        this.activity = addUserDialogActivity;
        this.editText = editText;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // The returned boolean tells Android whether the action was consumed. The event's TextView
        // and KeyEvent are dropped, so the EditText stored at construction is used instead.
        return AddUserDialogActivity.onSearchEditorAction(this.activity, this.editText, i);
    }
}
