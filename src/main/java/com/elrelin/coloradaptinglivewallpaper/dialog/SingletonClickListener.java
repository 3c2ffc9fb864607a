package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.content.DialogInterface;

final class SingletonClickListener implements DialogInterface.OnClickListener {
    /**
     * Shared stateless instance; the private constructor allows no other.
     */
    public static final SingletonClickListener instance = new SingletonClickListener();

    private SingletonClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Runs for whichever button was pressed.
        UserStateDialog.noop();
    }
}
