/*
 * Handles the client-token request at the start of login. A success reply stores access_token in
 * AppConfig.accountName and restores AppConfig.userName from the call number saved in preferences.
 * It then starts auto login or shows the login fragment. Any parsing problem is routed into
 * onFailure, which shows a retry toast and finishes the activity one second later.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.Context;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import org.json.JSONObject;

final class ClientTokenResponseHandler extends ResponseHandler {
    /**
     * The activity whose handler, loginFragment, autoLogin and replaceFragment this handler uses.
     */
    final LoginActivity activity;

    ClientTokenResponseHandler(LoginActivity loginActivity, Context context) {
        super(context);
        this.activity = loginActivity;
    }

    @Override
    public final void onSuccess(int i, Header[] headers, byte[] responseBody) {
        // A null body returns at once, so neither auto login nor the login fragment follows.
        if (responseBody == null) {
            DebugLog.logCall();
            return;
        }
        try {
            // A body that is not JSON, or has no access_token key, throws here and goes to the
            // catch below.
            String string = new JSONObject(new String(responseBody)).getString("access_token");
            if (string != null) {
                AppConfig.accountName = string;
            }
            // Both values are set before either path runs, so autoLogin and the login fragment see
            // them.
            AppConfig.userName = AppUtils.getSharedPrefString("myUserCallNumber");
            // The AutoLogin preference chooses between logging in automatically and showing the
            // login form.
            if (AppUtils.getSharedPrefBoolean("AutoLogin")) {
                // autoLogin runs with the restored userName and token already set in AppConfig.
                this.activity.autoLogin();
            } else {
                this.activity.replaceFragment(this.activity.loginFragment, "loginFragment");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A reply without a token is a failed request: retry message, then the activity closes.
            onFailure(i, headers, responseBody, e);
        }
    }

    @Override
    public final void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
        super.onFailure(i, headers, responseBody, error);
        // The toast is shown directly from the calling thread, before the delayed finish is
        // scheduled.
        Toast.makeText(this.activity, this.activity.getString(R.string.LN_RETRY), Toast.LENGTH_SHORT).show();
        // The activity is finished through FinishRunnable one second later, giving the retry toast
        // time to appear.
        this.activity.handler.postDelayed(new FinishRunnable(this.activity), 1000);
    }
}
