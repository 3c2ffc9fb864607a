/*
 * A stateless dialog button handler shared through the single INSTANCE. A click on any button
 * calls the static ChatDialogActivity.onExitCancelled.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.DialogInterface;

final class ChatDismissListener implements DialogInterface.OnClickListener {
    public static final ChatDismissListener INSTANCE = new ChatDismissListener();

    private ChatDismissListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ChatDialogActivity.onExitCancelled();
    }
}
