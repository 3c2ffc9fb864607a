/*
 * A stateless handler shared through INSTANCE. Any button on its dialog calls the static
 * UserProfileDialogActivity.onFavoriteConfirmed, and dialog and which are unused.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.DialogInterface;

final class UserProfileConfirmListener implements DialogInterface.OnClickListener {
    public static final UserProfileConfirmListener INSTANCE = new UserProfileConfirmListener();

    private UserProfileConfirmListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UserProfileDialogActivity.onFavoriteConfirmed();
    }
}
