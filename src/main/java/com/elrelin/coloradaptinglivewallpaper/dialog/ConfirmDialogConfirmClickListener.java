/*
 * Forwards a tap on a view to ConfirmDialog.onConfirmClicked, passing the dialog given at
 * construction.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;

/**
 * A click listener that confirms the confirm dialog.
 */
final class ConfirmDialogConfirmClickListener implements View.OnClickListener {

    /**
     * Fixed at construction; the same dialog is passed on every click, whichever view was tapped.
     */
    private final ConfirmDialog dialog;

    /**
     * Holds the dialog whose confirm handler this listener calls.
     */
    public ConfirmDialogConfirmClickListener(final ConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        // The static handler is called with the stored dialog.
        ConfirmDialog.onConfirmClicked(dialog);
    }
}
