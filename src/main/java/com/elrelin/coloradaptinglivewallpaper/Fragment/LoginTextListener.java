package com.elrelin.coloradaptinglivewallpaper.Fragment;

import com.elrelin.coloradaptinglivewallpaper.dialog.BirthYearDialog;

final class LoginTextListener implements BirthYearDialog.YearSelectListener {
    private final LoginFragment fragment;
    public LoginTextListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onYearSelected(String year) {
        // The chosen year string is written into the birth field unchanged.
        fragment.birthView.setText(year);
    }
}
