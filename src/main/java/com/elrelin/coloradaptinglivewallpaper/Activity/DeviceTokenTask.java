/*
 * Background AsyncTask that reads the Firebase instance-id token into the activity's deviceToken
 * field and signals the activity's handler with message 300. It then stores the token and the
 * app's version code in shared preferences. The returned string is empty on success and carries an
 * error text otherwise.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Fetches the Firebase token off the main thread, then saves it together with the app version
 * code.
 */
final class DeviceTokenTask extends AsyncTask {
    final LoginActivity activity;

    DeviceTokenTask(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        // The task's result is whatever registerGcm returns: an empty string or an error text.
        return registerGcm();
    }

    private String registerGcm() {
        try {
            this.activity.deviceToken = FirebaseInstanceId.getInstance().getToken();
            // Message 300 is sent as soon as the token is on the activity, before the version
            // lookup and saves.
            this.activity.handler.sendEmptyMessage(300);
            // The version code of this app's own package is read after the handler has already
            // been signalled.
            int appVersion = this.activity.getApplicationContext().getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionCode;
            AppUtils.putSharedString("gcmRegId", this.activity.deviceToken);
            AppUtils.putSharedInt("appVersion", appVersion);
            // Empty string marks success; other errors return "Error :" plus the message.
            return "";
        } catch (PackageManager.NameNotFoundException e) {
            String message = String.valueOf(e);
            // A missing own package is turned into an unchecked exception rather than an error
            // string, so the background work ends by throwing.
            throw new RuntimeException("Could not get package name: " + message);
        } catch (Exception ex) {
            return "Error :" + ex.getMessage();
        }
    }
}
