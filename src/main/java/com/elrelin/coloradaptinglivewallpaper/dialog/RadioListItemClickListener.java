/*
 * Turns a tap on a row of the radio list into a selection on the dialog that owns the list: the
 * listener keeps that dialog from construction and passes only the tapped row's position to
 * RadioListDialog.selectItem.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;
import android.widget.AdapterView;

/**
 * An on click listener for the item of the list in a radio list dialog.
 */
final class RadioListItemClickListener implements AdapterView.OnItemClickListener {

    private final RadioListDialog dialog;

    /**
     * Holds the radio list dialog that receives the selection.
     */
    public RadioListItemClickListener(final RadioListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(
            final AdapterView<?> listView,
            final View menuItem,
            final int position, final long id) {
        // Only the row position is forwarded; the static selector updates the dialog's state.
        RadioListDialog.selectItem(dialog, position);
    }
}
