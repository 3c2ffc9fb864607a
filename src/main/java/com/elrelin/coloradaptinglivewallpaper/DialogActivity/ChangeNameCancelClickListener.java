/*
 * Closes the held ChangeNameDialogActivity by calling finish whenever the attached view is
 * clicked. The clicked view is ignored and no result is set here.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

final class ChangeNameCancelClickListener implements View.OnClickListener {
    private final ChangeNameDialogActivity activity;

    public ChangeNameCancelClickListener(ChangeNameDialogActivity changeNameDialogActivity) {
        this.activity = changeNameDialogActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
