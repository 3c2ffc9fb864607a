package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

/**
 * Stateless, so one shared instance serves every dialog; a click only calls
 * SettingFragment.onDialogCancel.
 */
final class SettingCancelClickListener implements DialogInterface.OnClickListener {
    public static final SettingCancelClickListener instance = new SettingCancelClickListener();

    private SettingCancelClickListener() {
    }

    // android.content.DialogInterface$OnClickListener
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingFragment.onDialogCancel();
    }
}
