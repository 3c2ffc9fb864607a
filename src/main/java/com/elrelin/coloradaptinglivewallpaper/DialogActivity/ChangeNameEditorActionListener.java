/*
 * Forwards editor actions to the static ChangeNameDialogActivity.handleEditorAction with only the
 * activity and the action id. Its boolean return tells Android whether the action was consumed,
 * and the TextView and KeyEvent are dropped.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.KeyEvent;
import android.widget.TextView;

final class ChangeNameEditorActionListener implements TextView.OnEditorActionListener {
    private final ChangeNameDialogActivity activity;

    public ChangeNameEditorActionListener(ChangeNameDialogActivity changeNameDialogActivity) {
        this.activity = changeNameDialogActivity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        return ChangeNameDialogActivity.handleEditorAction(this.activity, i);
    }
}
