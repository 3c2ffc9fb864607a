/*
 * Handles the HTTP response to a report about another user in a direct call. Success posts a
 * result toast, stores the current time under the user's id in the cached report list, queues UI
 * messages 1005 and 1001, and clears the activity's reporting flag. Failure posts a retry toast
 * and clears the flag too. The flow is the same as in VerbalAbuseReportResponseHandler.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.Context;

import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import cz.msebera.android.httpclient.Header;

/**
 * Handles the response to a user report, keyed by the reported user's id.
 */
final class ImageReportResponseHandler extends ResponseHandler {
   final DirectCallActivity activity;
   /**
    * Key under which the report time is stored in the cached report list.
    */
   final String userId;

   ImageReportResponseHandler(DirectCallActivity activity, Context context, String userId) {
      super(context);
      this.activity = activity;
      this.userId = userId;
   }

   @Override
   public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
      // The HTTP callback may not run on the UI thread, so the toast is posted to it.
      this.activity.runOnUiThread(new Runnable() {
         @Override
         public final void run() {
            AppUtils.showToastFromResource(ImageReportResponseHandler.this.activity, R.string.LN_CALL_REPORT_RESULT);
         }
      });
      // Created on each call, so no formatter instance is shared between threads. It uses the
      // device's default time zone.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date now = new Date();
      // The cached map is updated in place and then stored again. A second report for the same
      // user replaces the earlier time.
      HashMap reportedUsers = (HashMap)CacheManager.getInstance().get(CashKey.CASH_KEY_REPORT_USER_LIST);
      // The value is the report time, formatted as year-month-day hour:minute:second, 24-hour
      // clock.
      reportedUsers.put(this.userId, dateFormat.format(now));
      CacheManager.getInstance().put(CashKey.CASH_KEY_REPORT_USER_LIST, reportedUsers);
      // The handler queue is first in, first out, so 1005 is handled before 1001.
      this.activity.uiHandler.sendEmptyMessage(1005);
      this.activity.uiHandler.sendEmptyMessage(1001);
      // Runs on both success and failure, so a new report can be made either way.
      this.activity.reporting = false;
   }

   @Override
   public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
      // The base handler runs first. After that only the toast and the flag reset happen, and the
      // cached list and UI messages are left untouched.
      super.onFailure(statusCode, headers, responseBody, error);
      this.activity.runOnUiThread(new Runnable() {
         @Override
         public final void run() {
            AppUtils.showToastFromResource(ImageReportResponseHandler.this.activity, R.string.LN_RETRY);
         }
      });
      // Cleared on the callback thread, not through runOnUiThread like the toast.
      this.activity.reporting = false;
   }
}
