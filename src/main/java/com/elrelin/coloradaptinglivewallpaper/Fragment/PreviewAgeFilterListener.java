/*
 * Handles the positive button of PreviewFragment's token confirm dialog for the age filter. It
 * remembers the chosen age code, so accepting the cost applies exactly that code, updates the
 * label and sends the filters on.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class PreviewAgeFilterListener implements DialogInterface.OnClickListener {
    private final PreviewFragment fragment;
    private final String ageCode;

    public PreviewAgeFilterListener(PreviewFragment fragment, String ageCode) {
        this.fragment = fragment;
        this.ageCode = ageCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // ageCode is fixed when the dialog is built and passed to setAgeFilter on click.
        PreviewFragment.setAgeFilter(fragment, ageCode);
    }
}
