/*
 * Closes the loading dialog of the LoginActivity reached through the stored listener.
 * LoginFragmentListener.hideProgress posts it to the activity handler, so the dismissal happens
 * when the handler runs it, not inside the fragment callback.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

final class HideProgressRunnable implements Runnable {
    final LoginFragmentListener listener;

    HideProgressRunnable(LoginFragmentListener loginListener) {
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
