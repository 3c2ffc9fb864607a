/*
 * Lets a dialog button trigger deleteCallHistory on one SettingFragment. The dialog and button
 * index are never read, so the same instance can be attached to any button with the same effect.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

/**
 * Dialog click handler that runs deleteCallHistory on the fragment for any button it is attached
 * to, whatever `which` is.
 */
final class SettingDeleteHistoryListener implements DialogInterface.OnClickListener {
    private final SettingFragment fragment;

    public SettingDeleteHistoryListener(SettingFragment fragment) {
        this.fragment = fragment;
    }

    // android.content.DialogInterface$OnClickListener
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingFragment.deleteCallHistory(fragment);
    }
}
