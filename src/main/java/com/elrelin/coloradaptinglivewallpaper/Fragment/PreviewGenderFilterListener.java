package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class PreviewGenderFilterListener implements DialogInterface.OnClickListener {
    private final PreviewFragment fragment;
    private final String fileName;
    public PreviewGenderFilterListener(PreviewFragment fragment, String fileName) {
        this.fragment = fragment;
        this.fileName = fileName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // fileName is fixed when the dialog is built and passed to setGenderFilter on click.
        PreviewFragment.setGenderFilter(fragment, fileName);
    }
}
