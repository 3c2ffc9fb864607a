/*
 * Captures an activity and an EditText at construction and passes both to the static
 * AddUserDialogActivity.runSearch on any click. The clicked view itself is not forwarded, so the
 * field searched is always the captured one, whatever view received the click.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;
import android.widget.EditText;

/**
 * Binds one EditText to the activity, so runSearch knows which field was tapped when several
 * fields share this handler.
 */
final class AddUserSearchClickListener implements View.OnClickListener {
    private final AddUserDialogActivity activity;
    private final EditText editText;

    public AddUserSearchClickListener(AddUserDialogActivity addUserDialogActivity, EditText editText) {
        this.activity = addUserDialogActivity;
        this.editText = editText;
    }

    @Override
    public final void onClick(View view) {
        AddUserDialogActivity.runSearch(this.activity, this.editText);
    }
}
