/*
 * Compares the device record the server returns with this device's stored registration id.
 * onSuccess reads deviceToken from the JSON reply and checks it against getValidGcmRegId. Both a
 * mismatch and a 404 failure send message 400 to the activity handler. Other failures only run the
 * base handling, and a matching token sends nothing.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;

import org.json.JSONObject;

/**
 * Compares the device token the server holds with the locally stored registration id.
 */
final class UserDevicesResponseHandler extends ResponseHandler {
    final LoginActivity activity;

    UserDevicesResponseHandler(LoginActivity loginActivity, Context context) {
        super(context);
        this.activity = loginActivity;
    }

    @Override
    public final void onSuccess(int i, Header[] headers, byte[] responseBody) {
        try {
            // A reply without deviceToken throws in getString, and the catch only prints the
            // trace, so no message is sent.
            String deviceToken = new JSONObject(new String(responseBody)).getString("deviceToken");
            String validGcmRegId = this.activity.getValidGcmRegId(this.activity);
            // Message 400 is sent when no local id is stored or it differs from the server's;
            // equal ids send nothing.
            if (validGcmRegId.equals("")) {
                this.activity.handler.sendEmptyMessage(400);
            } else if (!deviceToken.equals(validGcmRegId)) {
                this.activity.handler.sendEmptyMessage(400);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
        super.onFailure(i, headers, responseBody, error);
        // A 404 also sends 400, so a missing server record is handled like a mismatch.
        if (i == 404) {
            this.activity.handler.sendEmptyMessage(400);
        }
    }
}
