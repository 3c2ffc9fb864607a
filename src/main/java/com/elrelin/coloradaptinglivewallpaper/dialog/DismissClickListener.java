/*
 * Click handler that closes its NoticeDialog with dismiss, so the cancel path and any cancel
 * listener are skipped.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    private final NoticeDialog dialog;
    public DismissClickListener(NoticeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
