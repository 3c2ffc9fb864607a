/*
 * Click handler bound to one LoginFragment when it is built; each tap goes to that fragment's
 * static restoreSwitchState helper, and nothing else is done here.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class LoginEmailJoinClickListener implements View.OnClickListener {
    private final LoginFragment fragment;
    public LoginEmailJoinClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Any click on this view only calls LoginFragment.restoreSwitchState.
        LoginFragment.restoreSwitchState(fragment);
    }
}
