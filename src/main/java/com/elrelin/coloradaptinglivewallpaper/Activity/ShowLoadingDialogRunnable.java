/*
 * Defers the static LoginActivity.showLoadingDialog call for the activity captured at construction
 * until a handler or thread runs this task.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

/**
 * Wraps showLoadingDialog so it can be posted to a handler and run later.
 */
final class ShowLoadingDialogRunnable implements Runnable {
    final LoginActivity activity;

    ShowLoadingDialogRunnable(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void run() {
        LoginActivity.showLoadingDialog(this.activity);
    }
}
