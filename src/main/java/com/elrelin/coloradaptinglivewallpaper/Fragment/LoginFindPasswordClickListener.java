/*
 * Click handler that holds one LoginFragment and hands each tap to its static findPassword helper,
 * so the view keeps no reference to the fragment itself.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class LoginFindPasswordClickListener implements View.OnClickListener {
    private final LoginFragment fragment;
    public LoginFindPasswordClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Any click on this view only calls LoginFragment.findPassword.
        LoginFragment.findPassword(fragment);
    }
}
