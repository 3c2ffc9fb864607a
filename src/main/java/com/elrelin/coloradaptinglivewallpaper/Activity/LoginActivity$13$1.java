package com.elrelin.coloradaptinglivewallpaper.Activity;

final class LoginActivity$13$1 implements Runnable {
    final LoginActivity$13 listener;

    LoginActivity$13$1(LoginActivity$13 loginActivity$13) {
        this.listener = loginActivity$13;
    }

    @Override
    public final void run() {
        // Same guard as the other dismiss tasks: a missing or already hidden dialog is left alone.
        if (this.listener.loginActivity.loadingDialog != null && this.listener.loginActivity.loadingDialog.isShowing()) {
            this.listener.loginActivity.loadingDialog.dismiss();
        }
    }
}
