/*
 * Click handler that holds one LoginFragment and hands each tap to its static login helper, so the
 * button needs no other link to the fragment.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class LoginClickListener implements View.OnClickListener {
    private final LoginFragment fragment;
    public LoginClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Any click on this view only calls LoginFragment.login.
        LoginFragment.login(fragment);
    }
}
