/*
 * Shows the dialog_loading layout as a ScaledDialog that the user cannot cancel by default; setup
 * changes that afterwards.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.content.Context;

import com.elrelin.coloradaptinglivewallpaper.Base.ScaledDialog;
import com.elrelin.coloradaptinglivewallpaper.R;

/**
 * A progress dialog over a transparent window; back and outside touches do not close it unless
 * setup(true) allows it.
 */
public final class LoadingDialog extends ScaledDialog {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_loading);
        // The transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // With cancelling off, the dialog stays until code dismisses it.
        setCancelable(false);
    }

    /**
     * May be called after construction, even while the dialog is showing; passing true lets the
     * back key close it.
     */
    public final void setup(boolean cancelable) {
        setCancelable(cancelable);
    }
}
