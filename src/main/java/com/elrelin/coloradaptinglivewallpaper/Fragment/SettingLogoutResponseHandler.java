/*
 * Handles the server's reply to the request that ends the session. On success it clears the
 * auto-login flag, sends MainActivity to its login screen and hides the fragment's progress
 * dialog, all posted to the UI thread. On failure it lets ResponseHandler handle the error first,
 * then hides the dialog and shows a retry toast. The fragment's progressDialog must exist before
 * any reply arrives.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;

final class SettingLogoutResponseHandler extends ResponseHandler {
    final SettingFragment fragment;

    SettingLogoutResponseHandler(SettingFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
        // A fragment that is no longer attached has no activity, so every success step is skipped,
        // including the dialog dismissal.
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    AppUtils.putSharedBoolean("AutoLogin", Boolean.FALSE);

                    ((MainActivity) fragment.getActivity()).goToLogin();

                    // isShowing is checked first so that a dialog already dismissed elsewhere is
                    // left alone.
                    if (fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public final void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
        super.onFailure(statusCode, headers, responseBody, error);

        if (fragment.progressDialog.isShowing()) {
            fragment.progressDialog.dismiss();
        }
        AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_RETRY);
    }
}
