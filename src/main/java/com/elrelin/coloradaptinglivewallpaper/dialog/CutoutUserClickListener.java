/*
 * Routes a view click to UserStateDialog.confirmCutout, passing the dialog given at construction.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;

final class CutoutUserClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; the clicked view plays no part.
     */
    private final UserStateDialog dialog;
    public CutoutUserClickListener(UserStateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Any click hands the held dialog to confirmCutout.
        UserStateDialog.confirmCutout(dialog);
    }
}
