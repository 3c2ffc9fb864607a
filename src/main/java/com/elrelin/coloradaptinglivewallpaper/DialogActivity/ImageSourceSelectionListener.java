/*
 * Forwards the source picked in PhotoSourceDialog to MyProfileDialogActivity.onImageSourceChosen,
 * using the activity held by the ProfileImageClickListener that created this listener.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import com.elrelin.coloradaptinglivewallpaper.dialog.PhotoSourceDialog;

final class ImageSourceSelectionListener implements PhotoSourceDialog.SourceSelectedListener {
    final ProfileImageClickListener clickListener;

    ImageSourceSelectionListener(ProfileImageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onSourceSelected(int source) {
        MyProfileDialogActivity.onImageSourceChosen(this.clickListener.activity, source);
    }
}
