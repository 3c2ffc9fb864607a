package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.widget.CompoundButton;

final class LoginCheckedListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    private final LoginFragment fragment;
    public LoginCheckedListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // The checked state is passed straight through as the login mode flag.
        fragment.setLoginMode(checked);
    }
}
