/*
 * Handles the negative button of the age filter's token confirm dialog: declining the cost sets
 * the age filter back to any ("00"), updates the label and sends the filters again.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class PreviewAgeResetListener implements DialogInterface.OnClickListener {
    private final PreviewFragment fragment;
    public PreviewAgeResetListener(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Ignores which button was pressed; it only calls PreviewFragment.resetAgeFilter.
        PreviewFragment.resetAgeFilter(fragment);
    }
}
