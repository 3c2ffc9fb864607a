/*
 * Supplies one shared DialogInterface click listener that calls UserStateDialog.noop.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.content.DialogInterface;

final class CutoutCancelClickListener implements DialogInterface.OnClickListener {
    /**
     * Shared stateless instance; the private constructor allows no other.
     */
    public static final CutoutCancelClickListener instance = new CutoutCancelClickListener();

    /**
     * Private, so instance stays the only object. It has no fields, so sharing it across dialogs
     * carries no state between them.
     */
    private CutoutCancelClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Runs for whichever button was pressed.
        UserStateDialog.noop();
    }
}
