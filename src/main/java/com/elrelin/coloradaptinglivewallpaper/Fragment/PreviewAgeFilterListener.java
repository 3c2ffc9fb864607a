package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class PreviewAgeFilterListener implements DialogInterface.OnClickListener {
    private final PreviewFragment fragment;
    private final String fileName;

    public PreviewAgeFilterListener(PreviewFragment fragment, String fileName) {
        this.fragment = fragment;
        this.fileName = fileName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // fileName is fixed when the dialog is built and passed to setAgeFilter on click.
        PreviewFragment.setAgeFilter(fragment, fileName);
    }
}
