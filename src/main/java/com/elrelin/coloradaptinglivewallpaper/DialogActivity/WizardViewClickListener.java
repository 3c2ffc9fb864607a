/*
 * Opens the wizard view of the direct call by delegating to DirectCallActivity.showWizardView.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

final class WizardViewClickListener implements View.OnClickListener {
    /**
     * Fixed at construction and passed to showWizardView on every click.
     */
    private final DirectCallActivity activity;

    public WizardViewClickListener(DirectCallActivity directCallActivity) {
        this.activity = directCallActivity;
    }

    @Override
    public final void onClick(View view) {
        // A click calls showWizardView on the activity. The clicked view itself is not used.
        DirectCallActivity.showWizardView(this.activity);
    }
}
