/*
 * Dialog listener that routes a press on any button it is set on to HistoryFragment.deleteSelected
 * for one fragment.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class HistoryDeleteDialogListener implements DialogInterface.OnClickListener {
    /**
     * The fragment whose current selection is deleted.
     */
    private final HistoryFragment fragment;
    public HistoryDeleteDialogListener(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Ignores which button was pressed; it only calls HistoryFragment.deleteSelected.
        HistoryFragment.deleteSelected(fragment);
    }
}
