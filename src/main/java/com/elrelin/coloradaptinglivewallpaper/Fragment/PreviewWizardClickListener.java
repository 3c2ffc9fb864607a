/*
 * Adapts View clicks to the static showWizard of one PreviewFragment, so a view can open the
 * wizard without the fragment implementing OnClickListener itself.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class PreviewWizardClickListener implements View.OnClickListener {
    private final PreviewFragment fragment;
    public PreviewWizardClickListener(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Any click on this view only calls PreviewFragment.showWizard.
        PreviewFragment.showWizard(fragment);
    }
}
