/*
 * Click handler bound to one LoginFragment; a tap on the view it is set on opens that fragment's
 * birth year picker through a static helper.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class LoginBirthYearClickListener implements View.OnClickListener {
    private final LoginFragment fragment;
    public LoginBirthYearClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Any click on this view only opens the birth year dialog.
        LoginFragment.showBirthYearDialog(fragment);
    }
}
