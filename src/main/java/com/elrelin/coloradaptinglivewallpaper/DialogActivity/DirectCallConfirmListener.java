/*
 * Stateless dialog button listener shared through the single INSTANCE. Every click, whichever
 * button was pressed, is forwarded to DirectCallActivity.placeholder.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.DialogInterface;

final class DirectCallConfirmListener implements DialogInterface.OnClickListener {
    public static final DirectCallConfirmListener INSTANCE = new DirectCallConfirmListener();

    private DirectCallConfirmListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DirectCallActivity.placeholder();
    }
}
