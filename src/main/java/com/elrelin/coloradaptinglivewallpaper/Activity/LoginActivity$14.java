/*
 * Handles an HTTP response by reading the "expiryDateGMT" field from its JSON body and saving it
 * as a shared preference string, keyed by a string resource looked up through the login activity;
 * failures go straight to the ResponseHandler base class.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import org.json.JSONObject;

final class LoginActivity$14 extends ResponseHandler {
    final LoginActivity activity;

    LoginActivity$14(LoginActivity loginActivity, Context context) {
        super(context);
        this.activity = loginActivity;
    }

    @Override
    public final void onSuccess(int i, Header[] headers, byte[] responseBody) {
        try {
            // The body is decoded with the platform default charset; malformed JSON or a missing
            // "expiryDateGMT" field throws, is caught below, and leaves the stored preference
            // unchanged.
            JSONObject jsonObject = new JSONObject(new String(responseBody));
            new StringBuilder("expire Date : ").append(jsonObject.getString("expiryDateGMT"));
            DebugLog.logCall();
            AppUtils.putSharedString(this.activity.getString(R.string.pref_country_expiry_date), jsonObject.getString("expiryDateGMT"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
        super.onFailure(i, headers, responseBody, error);
    }
}
