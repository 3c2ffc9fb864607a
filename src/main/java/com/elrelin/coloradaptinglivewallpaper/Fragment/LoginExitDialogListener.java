/*
 * Dialog button listener that, on any button, finishes the fragment's activity together with the
 * activities below it that share its task affinity.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.DialogInterface;

final class LoginExitDialogListener implements android.content.DialogInterface.OnClickListener {
    private final LoginFragment fragment;
    public LoginExitDialogListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.getActivity().finishAffinity();
    }
}
