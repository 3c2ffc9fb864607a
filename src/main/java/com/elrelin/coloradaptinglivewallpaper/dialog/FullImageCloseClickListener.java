/*
 * Turns a tap on a view into a cancel of the FullImageDialog given at construction.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;

/**
 * A click listener that cancels the image dialog.
 */
final class FullImageCloseClickListener implements View.OnClickListener {

    /**
     * Holds the image dialog that a click will cancel.
     */
    private final FullImageDialog dialog;

    /**
     * Stores the one dialog that every click cancels; the view passed to onClick is ignored.
     */
    public FullImageCloseClickListener(final FullImageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        // Cancel, not dismiss, so the dialog's cancel handling also runs.
        dialog.cancel();
    }
}
