package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

/**
 * Passes a reset click to the static clearInput, with the activity given explicitly.
 */
final class ChangeNameResetClickListener implements View.OnClickListener {
    private final ChangeNameDialogActivity activity;

    public ChangeNameResetClickListener(ChangeNameDialogActivity changeNameDialogActivity) {
        this.activity = changeNameDialogActivity;
    }

    @Override
    public final void onClick(View view) {
        ChangeNameDialogActivity.clearInput(this.activity);
    }
}
