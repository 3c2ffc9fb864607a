/*
 * Opens the photo source dialog on a tap; the chosen source reaches the activity through
 * ImageSourceSelectionListener.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

import com.elrelin.coloradaptinglivewallpaper.dialog.PhotoSourceDialog;

final class ProfileImageClickListener implements View.OnClickListener {
    final MyProfileDialogActivity activity;

    ProfileImageClickListener(MyProfileDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        new PhotoSourceDialog(this.activity, new ImageSourceSelectionListener(this)).show();
    }
}
