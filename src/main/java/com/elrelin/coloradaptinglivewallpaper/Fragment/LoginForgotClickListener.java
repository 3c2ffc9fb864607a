package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class LoginForgotClickListener implements View.OnClickListener {
    private final LoginFragment fragment;
    public LoginForgotClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Any click on this view only calls LoginFragment.openWebPage.
        LoginFragment.openWebPage(fragment);
    }
}
