/*
 * Click handler that holds one LoginFragment and forwards each tap to its static openWebPage
 * helper; the page to open is decided there, not here.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class LoginPolicyClickListener implements View.OnClickListener {
    private final LoginFragment fragment;
    public LoginPolicyClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Any click on this view only calls LoginFragment.openWebPage.
        LoginFragment.openWebPage(fragment);
    }
}
