/*
 * Turns a tap on a view into a cancel of the ConfirmDialog given at construction.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;

/**
 * A click listener that cancels the confirm dialog.
 */
final class ConfirmDialogCancelClickListener implements View.OnClickListener {

    /**
     * The one dialog this listener acts on, fixed at construction; the tapped view is never
     * consulted.
     */
    private final ConfirmDialog dialog;

    /**
     * Holds the dialog that a click will cancel.
     */
    public ConfirmDialogCancelClickListener(final ConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        // Cancel, not dismiss, so the dialog's cancel handling also runs.
        dialog.cancel();
    }
}
