/*
 * Bridges LoginFragment's callbacks to LoginActivity. Progress requests become
 * ShowProgressRunnable or HideProgressRunnable tasks posted to the activity's handler. A mode
 * change sets showGuide and then carries the login on through didLogin.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import com.elrelin.coloradaptinglivewallpaper.Fragment.LoginFragment;

/**
 * Login fragment callbacks; progress show and hide are posted to the activity handler, not run
 * directly.
 */
final class LoginFragmentListener implements LoginFragment.LoginListener {
    final LoginActivity loginActivity;

    LoginFragmentListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void showProgress() {
        // Each call posts a fresh runnable, and that runnable checks the dialog's state when it
        // runs, not when the request was posted.
        this.loginActivity.handler.post(new ShowProgressRunnable(this));
    }

    @Override
    public final void onModeChanged(boolean z) {
        // Stored before didLogin runs, so the rest of the login sees the new mode.
        this.loginActivity.showGuide = z;
        this.loginActivity.didLogin();
    }

    @Override
    public final void hideProgress() {
        this.loginActivity.handler.post(new HideProgressRunnable(this));
    }
}
