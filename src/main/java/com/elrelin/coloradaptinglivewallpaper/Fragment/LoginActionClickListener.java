package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class LoginActionClickListener implements View.OnClickListener {
    private final LoginFragment fragment;
    public LoginActionClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Any click on this view only calls LoginFragment.login.
        LoginFragment.login(fragment);
    }
}
