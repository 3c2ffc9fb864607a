package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

/**
 * Passes a confirm click to the static submitName, with the activity given explicitly.
 */
final class ChangeNameConfirmClickListener implements View.OnClickListener {
    private final ChangeNameDialogActivity activity;

    public ChangeNameConfirmClickListener(ChangeNameDialogActivity changeNameDialogActivity) {
        this.activity = changeNameDialogActivity;
    }

    @Override
    public final void onClick(View view) {
        ChangeNameDialogActivity.submitName(this.activity);
    }
}
