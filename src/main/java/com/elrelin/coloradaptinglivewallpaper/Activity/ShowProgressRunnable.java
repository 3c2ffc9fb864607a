/*
 * Posted by LoginFragmentListener.showProgress to the activity handler. The dialog is therefore
 * shown later, on the handler's thread, and its state is checked at that moment rather than when
 * the request came in.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

final class ShowProgressRunnable implements Runnable {
    final LoginFragmentListener listener;

    ShowProgressRunnable(LoginFragmentListener loginListener) {
        this.listener = loginListener;
    }

    @Override
    public final void run() {
        // Shows the dialog only if it exists, is not already visible and the activity is not
        // finishing.
        if (this.listener.loginActivity.loadingDialog != null && !this.listener.loginActivity.loadingDialog.isShowing() && !this.listener.loginActivity.isFinishing()) {
            this.listener.loginActivity.loadingDialog.show();
        }
    }
}
