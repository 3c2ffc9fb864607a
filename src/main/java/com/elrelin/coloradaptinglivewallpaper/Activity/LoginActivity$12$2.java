package com.elrelin.coloradaptinglivewallpaper.Activity;

final class LoginActivity$12$2 implements Runnable {
    final LoginActivity$12 listener;

    LoginActivity$12$2(LoginActivity$12 loginListener) {
        this.listener = loginListener;
    }

    @Override
    public final void run() {
        // Dismisses only an existing dialog that is showing, so repeated hides do nothing more.
        if (this.listener.loginActivity.loadingDialog != null && this.listener.loginActivity.loadingDialog.isShowing()) {
            this.listener.loginActivity.loadingDialog.dismiss();
        }
    }
}
