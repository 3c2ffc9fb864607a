/*
 * Handles the reply to the remaining-token lookup. onSuccess reads the integer tokenBalances from
 * the JSON body, stores it in shared preferences under the pref_remain_token key, then sends
 * message 100 to the activity handler. Any exception is only logged, and the loading dialog is not
 * touched on that path. onFailure runs the base handling, picks a toast from the status code, and
 * posts TokenBalanceDismissRunnable to close the loading dialog.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import org.json.JSONObject;

/**
 * Handles the remaining-token lookup and saves the balance to preferences.
 */
final class TokenBalanceResponseHandler extends ResponseHandler {
    final LoginActivity loginActivity;

    TokenBalanceResponseHandler(LoginActivity loginActivity, Context context) {
        super(context);
        this.loginActivity = loginActivity;
    }

    @Override
    public final void onSuccess(int i, Header[] headers, byte[] responseBody) {
        String strResult = new String(responseBody);
        try {
            new StringBuilder("remainTokenLookup : ").append(strResult);
            DebugLog.logCall();
            // A body that is not a JSON object throws here, before anything is stored. getInt also
            // accepts a numeric string, so "42" is stored as 42.
            JSONObject jsonObject = new JSONObject(strResult);
            // A missing tokenBalances field makes getInt throw, so nothing is saved and message
            // 100 is not sent.
            AppUtils.putSharedInt(this.loginActivity.getString(R.string.pref_remain_token), jsonObject.getInt("tokenBalances"));
            // Message 100 goes out only after the balance has been saved.
            this.loginActivity.handler.sendEmptyMessage(100);
        } catch (Exception e) {
            new StringBuilder("Exception : ").append(e.toString());
            DebugLog.logCall();
        }
    }

    @Override
    public final void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
        super.onFailure(i, headers, responseBody, error);
        // Only 404 and 500 show a toast; any other failure code just dismisses the dialog.
        if (i == 404) {
            AppUtils.showToastFromResource(this.loginActivity, R.string.LN_LOGIN_INFO_CORRECT);
        } else if (i == 500) {
            AppUtils.showToastFromResource(this.loginActivity, R.string.LN_RETRY);
        }
        // Posted for every failure code, so the dismissal happens on the handler's thread after
        // this callback returns.
        this.loginActivity.handler.post(new TokenBalanceDismissRunnable(this));
    }
}
