/*
 * Handles the positive button of PreviewFragment's token confirm dialog for the gender filter. It
 * remembers the chosen gender code, so accepting the cost applies exactly that code, updates the
 * label and sends the filters on.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class PreviewGenderFilterListener implements DialogInterface.OnClickListener {
    private final PreviewFragment fragment;
    private final String genderCode;
    public PreviewGenderFilterListener(PreviewFragment fragment, String genderCode) {
        this.fragment = fragment;
        this.genderCode = genderCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // genderCode is fixed when the dialog is built and passed to setGenderFilter on click.
        PreviewFragment.setGenderFilter(fragment, genderCode);
    }
}
