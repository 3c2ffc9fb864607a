/*
 * Connects a CompoundButton's checked-state changes to the blur setting of one SettingFragment.
 * The listener fires whenever the state changes, including through a call to setChecked, so each
 * change reaches setBlurryOption.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.widget.CompoundButton;

/**
 * Passes the new checked state straight to setBlurryOption; the button itself is not used.
 */
final class SettingBlurCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final SettingFragment fragment;

    public SettingBlurCheckedListener(SettingFragment fragment) {
        this.fragment = fragment;
    }

    // android.widget.CompoundButton$OnCheckedChangeListener
    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        SettingFragment.setBlurryOption(fragment, isChecked);
    }
}
