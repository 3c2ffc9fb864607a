/*
 * Receives the year picked in BirthYearDialog and shows it on the LoginFragment it was built with,
 * writing straight into that fragment's package-visible birthView field.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import com.elrelin.coloradaptinglivewallpaper.dialog.BirthYearDialog;

final class LoginBirthYearListener implements BirthYearDialog.YearSelectListener {
    private final LoginFragment fragment;
    public LoginBirthYearListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onYearSelected(String year) {
        // The chosen year string is written into the birth field unchanged.
        fragment.birthView.setText(year);
    }
}
