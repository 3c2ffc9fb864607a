package com.elrelin.coloradaptinglivewallpaper.Activity;

import com.elrelin.coloradaptinglivewallpaper.Fragment.LoginFragment;

/**
 * Login fragment callbacks; progress show and hide are posted to the activity handler, not run
 * directly.
 */
final class LoginActivity$12 implements LoginFragment.LoginListener {
    final LoginActivity loginActivity;

    LoginActivity$12(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void showProgress() {
        this.loginActivity.handler.post(new LoginActivity$12$1(this));
    }

    @Override
    public final void onModeChanged(boolean z) {
        // Stored before didLogin runs, so the rest of the login sees the new mode.
        this.loginActivity.showGuide = z;
        this.loginActivity.didLogin();
    }

    @Override
    public final void hideProgress() {
        this.loginActivity.handler.post(new LoginActivity$12$2(this));
    }
}
