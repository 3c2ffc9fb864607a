/*
 * Routes a view click to UserStateDialog.hideUser, passing the dialog given at construction.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;

final class HideUserClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; the clicked view plays no part.
     */
    private final UserStateDialog dialog;
    public HideUserClickListener(UserStateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Any click hands the held dialog to hideUser.
        UserStateDialog.hideUser(dialog);
    }
}
