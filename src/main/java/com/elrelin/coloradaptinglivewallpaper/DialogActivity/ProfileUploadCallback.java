/*
 * Handles the server's answer to the profile photo upload. On success it posts
 * ShowUploadedProfileTask to the activity's handler, stores the cropped file's bytes in
 * AppDatabase under AppConfig.userName and notifies MainActivity's fragments. On failure it shows
 * a retry toast. Both paths dismiss the activity's loading dialog.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.Context;
import android.net.Uri;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

final class ProfileUploadCallback extends ResponseHandler {
    final File file;
    final Uri uri;
    final MyProfileDialogActivity activity;

    ProfileUploadCallback(MyProfileDialogActivity activity, Context context, File file, Uri uri) {
        super(context);
        this.activity = activity;
        this.file = file;
        this.uri = uri;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
        // The buffer is sized from the file length cast to int, and the file is read into it with
        // a single read call.
        byte[] imageBytes = new byte[(int) this.file.length()];
        BufferedInputStream in = null;
        try {
            try {
                // The display update is posted before the database write, so the new photo appears
                // even if storing the bytes fails.
                this.activity.handler.post(new ShowUploadedProfileTask(this));
                in = new BufferedInputStream(new FileInputStream(this.file));
                in.read(imageBytes, 0, imageBytes.length);
                AppDatabase.getInstance().updateUserProfileImg(AppConfig.userName, imageBytes);
                MainActivity mainActivity = MainActivity.getInstance();

                // broadcast the profile change event
                if (mainActivity != null) {
                    // Sends the same change event to targets 11 and 14; nothing is sent when no
                    // MainActivity instance exists.
                    mainActivity.dispatchToFragment(11, AppEvent.CHANGE_MY_PROFILE, null);
                    mainActivity.dispatchToFragment(14, AppEvent.CHANGE_MY_PROFILE, null);
                }
            } catch (Exception e) {
                // Any failure in reading, storing or dispatching shows the retry toast, even
                // though the photo may already be displayed.
                AppUtils.showToastFromResource(this.activity, R.string.LN_RETRY);
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Dismissing here and again after the outer block means the dialog closes on every
                // path.
                this.activity.loadingDialog.dismiss();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        this.activity.loadingDialog.dismiss();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // The base ResponseHandler handles the failure first; then the loading dialog closes and
        // the retry toast is shown.
        super.onFailure(statusCode, headers, responseBody, error);
        this.activity.loadingDialog.dismiss();
        AppUtils.showToastFromResource(this.activity, R.string.LN_RETRY);
    }
}
