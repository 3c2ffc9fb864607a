/*
 * Connects the call's blur switch to CallFragment.disableBlurOption, which stores the blur option
 * as off, clears the blur on the partner's video and hides the switch.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.widget.CompoundButton;

final class CallBlurCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final CallFragment fragment;

    public CallBlurCheckedListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    // android.widget.CompoundButton$OnCheckedChangeListener
    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The checked state is ignored; every toggle, on or off, calls disableBlurOption.
        CallFragment.disableBlurOption(fragment);
    }
}
