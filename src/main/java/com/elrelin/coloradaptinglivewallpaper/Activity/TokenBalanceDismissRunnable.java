/*
 * Dismisses the LoginActivity loading dialog when run. TokenBalanceResponseHandler.onFailure posts
 * it to the activity handler after choosing a toast, so the dialog closes on the handler's thread.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

final class TokenBalanceDismissRunnable implements Runnable {
    final TokenBalanceResponseHandler listener;

    TokenBalanceDismissRunnable(TokenBalanceResponseHandler handler) {
        this.listener = handler;
    }

    @Override
    public final void run() {
        // Same guard as the other dismiss tasks: a missing or already hidden dialog is left alone.
        if (this.listener.loginActivity.loadingDialog != null && this.listener.loginActivity.loadingDialog.isShowing()) {
            this.listener.loginActivity.loadingDialog.dismiss();
        }
    }
}
