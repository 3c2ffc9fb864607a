/*
 * Click handler that asks its FullImageDialog to save the image whenever the bound view is tapped.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {
    private final FullImageDialog item;
    public ActionClickListener(FullImageDialog item) {
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        item.saveImage();
    }
}
