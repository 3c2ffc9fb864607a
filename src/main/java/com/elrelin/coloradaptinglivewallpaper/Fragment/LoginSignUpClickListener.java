/*
 * Click handler that holds one LoginFragment and forwards each tap to its static signUp helper;
 * the fragment reference is final and set once in the constructor.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class LoginSignUpClickListener implements View.OnClickListener {
    private final LoginFragment fragment;
    public LoginSignUpClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Any click on this view only calls LoginFragment.signUp.
        LoginFragment.signUp(fragment);
    }
}
