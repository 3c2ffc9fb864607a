/*
 * Turns a tap on a view into a cancel of the RadioListDialog given at construction.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;

/**
 * An on click handler for dialog cancel button listener.
 */
final class RadioListCancelClickListener implements View.OnClickListener {

    /**
     * Fixed at construction; every click cancels this same dialog, whichever view was tapped.
     */
    private final RadioListDialog dialog;

    /**
     * Holds the radio list dialog that a click will cancel.
     */
    public RadioListCancelClickListener(final RadioListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        // Cancel, not dismiss, so the dialog's cancel handling also runs.
        dialog.cancel();
    }
}
