/*
 * List-row click handler for PhotoSourceDialog. It passes only the tapped position to the static
 * onSourceItemClick and drops the clicked view and the row id.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;
import android.widget.AdapterView;

final class ItemSelectListener implements AdapterView.OnItemClickListener {
    private final PhotoSourceDialog dialog;
    public ItemSelectListener(PhotoSourceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        PhotoSourceDialog.onSourceItemClick(dialog, position);
    }
}
