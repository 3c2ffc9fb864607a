/*
 * Click handler for the own profile area of PreviewFragment; a tap stops the camera preview and
 * opens the profile screen for a result.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class PreviewMyProfileClickListener implements View.OnClickListener {
    private final PreviewFragment fragment;
    public PreviewMyProfileClickListener(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Any click on this view only calls PreviewFragment.openMyProfile.
        PreviewFragment.openMyProfile(fragment);
    }
}
