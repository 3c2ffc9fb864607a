/*
 * Click handler set on the preview's parent view; a tap anywhere on it hides the effects panel
 * that showWizard made visible.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class PreviewHideWizardClickListener implements View.OnClickListener {
    private final PreviewFragment fragment;
    public PreviewHideWizardClickListener(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Any click on this view only calls PreviewFragment.hideWizard.
        PreviewFragment.hideWizard(fragment);
    }
}
