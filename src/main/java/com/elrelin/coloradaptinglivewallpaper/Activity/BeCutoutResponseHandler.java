/*
 * Parses the be-cutout sync reply, a JSON array of objects, into a list of call numbers, which
 * goes to the activity's syncManager in one call. After every success reply, onSyncFinished is
 * called so the activity's sync sequence moves on. A failed request instead posts a retry toast
 * and closes the loading dialog, which leaves the sequence where it was.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase.SyncKey;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler for the be-cutout list. It stores each entry's userCallNumber and marks BE_CUTOUT as
 * synced.
 */
final class BeCutoutResponseHandler extends ResponseHandler
{
    /**
     * Gives access to the activity's syncManager, handler, loadingDialog and onSyncFinished.
     */
    final LoginActivity loginActivity;

    BeCutoutResponseHandler(LoginActivity activity, Context context)
    {
        super(context);
        loginActivity = activity;
    }

    @Override
    public final void onSuccess(int statusCode, Header headers[], byte responseBody[])
    {
        try
        {
            DebugLog.log();
            // Decoding happens inside the try, so a null body is caught and the step is still
            // reported finished.
            String response = new String(responseBody);
            ArrayList<String> callNumbers = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(response);
            // An empty array still stores an empty list and updates the sync date.
            for (int index = 0; index < jsonArray.length(); index++)
            {
                JSONObject item = jsonArray.getJSONObject(index);
                // A missing userCallNumber key throws, and nothing from the array is stored,
                // because the insert only happens after the whole loop.
                callNumbers.add(item.getString("userCallNumber"));
            }

            loginActivity.syncManager.insertBeCutouts(callNumbers);
            // The sync date is written only after the insert completes without an exception.
            loginActivity.syncManager.updateSyncDate(SyncKey.BE_CUTOUT.name());
        }
        catch (Exception exception)
        {
            (new StringBuilder("CALL CATCH : ")).append(exception.toString());
            DebugLog.log();
            exception.printStackTrace();
        }
        // BE_CUTOUT is always reported as finished, even after a parse error, so the sequence
        // continues.
        loginActivity.onSyncFinished(SyncKey.BE_CUTOUT.name());
    }

    @Override
    public final void onFailure(int statusCode, Header headers[], byte responseBody[], Throwable error)
    {
        // The base ResponseHandler handles the failure before the toast is posted.
        super.onFailure(statusCode, headers, responseBody, error);
        // On failure the sequence is not advanced. The retry toast and the dialog dismissal are
        // posted through the handler.
        loginActivity.handler.post(new Runnable() {

            @Override
            public final void run()
            {
                AppUtils.showToastFromResource(loginActivity, R.string.LN_RETRY);
                if (loginActivity.loadingDialog != null && loginActivity.loadingDialog.isShowing())
                {
                    loginActivity.loadingDialog.dismiss();
                }
            }
        });
    }
}
