/*
 * Launches ChangeNameDialogActivity for a result from the held profile activity whenever the
 * attached view is clicked.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.Intent;
import android.view.View;

final class ProfileChangeNameClickListener implements View.OnClickListener {
    private final MyProfileDialogActivity activity;

    public ProfileChangeNameClickListener(MyProfileDialogActivity myProfileDialogActivity) {
        this.activity = myProfileDialogActivity;
    }

    @Override
    public final void onClick(View view) {
        MyProfileDialogActivity activity = this.activity;
        // Request code 102 is how the returned result is matched to this launch, so the result
        // handling must check the same value.
        activity.startActivityForResult(new Intent(activity, ChangeNameDialogActivity.class), 102);
    }
}
