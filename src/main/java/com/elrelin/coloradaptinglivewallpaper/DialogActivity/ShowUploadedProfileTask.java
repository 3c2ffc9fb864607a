/*
 * Runs on the activity's handler after a successful upload. It shows the interstitial if one has
 * loaded, then replaces the default image with the uploaded photo.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.net.Uri;
import android.view.View;

final class ShowUploadedProfileTask implements Runnable {
    final ProfileUploadCallback callback;

    ShowUploadedProfileTask(ProfileUploadCallback callback)  {
        this.callback = callback;
    }

    @Override
    public void run() {
        Uri imageUri = this.callback.uri;
        MyProfileDialogActivity activity = this.callback.activity;
        if (activity.interstitialAd.isLoaded()) {
            activity.interstitialAd.show();
        }
        // Clearing the URI first makes ImageView reload even when the new URI equals the current
        // one.
        this.callback.activity.myProfileImage.setImageURI(null);
        this.callback.activity.myProfileImage.setImageURI(imageUri);
        this.callback.activity.myProfileImage.setVisibility(View.VISIBLE);
        this.callback.activity.defaultProfileImage.setVisibility(View.GONE);
    }
}
