/*
 * A stateless handler reached only through INSTANCE, since the constructor is private. Every
 * dialog button press calls the static DirectCallActivity.onUnsupportedNoticeConfirmed and ignores
 * dialog and which.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.DialogInterface;

final class DirectCallDismissListener implements DialogInterface.OnClickListener {
    public static final DirectCallDismissListener INSTANCE = new DirectCallDismissListener();

    private DirectCallDismissListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DirectCallActivity.onUnsupportedNoticeConfirmed();
    }
}
