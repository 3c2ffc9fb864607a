package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.Context;

import com.elrelin.coloradaptinglivewallpaper.Others.HttpResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

import b.a.a.a.e_2;

/**
 * Handles a translation response. Only a non-blank first translation is shown.
 */
final class DirectCallActivity$7 extends HttpResponseHandler {
   final DirectCallActivity this$0;

   DirectCallActivity$7(DirectCallActivity activity, Context context) {
      super(context);
      this.this$0 = activity;
   }

   @Override
   public final void onSuccess(int statusCode, e_2[] headers, byte[] responseBody) {
      // Converted before access$6700 runs. That call's IllegalStateException is only logged in
      // both callbacks.
      String response = new String(responseBody);

      try {
         DirectCallActivity.access$6700(this.this$0);
      } catch (IllegalStateException e) {
         e.printStackTrace();
      }

      try {
         // Expects a body like {"data":{"translations":[{"translatedText":"..."}]}}. Only the
         // first entry is used.
         JSONObject root = new JSONObject(response);
         JSONObject data = root.getJSONObject("data");
         JSONArray translations = data.getJSONArray("translations");
         JSONObject firstTranslation = translations.getJSONObject(0);
         String translatedText = firstTranslation.getString("translatedText");
         StringBuilder logBuilder = (new StringBuilder()).append("Translate CALL : ");
         logBuilder.append(translatedText);
         DebugLog.logTrace();
         String trimmed = translatedText.trim();
         // Blank or whitespace-only results are ignored. A missing key or an empty array throws,
         // is caught below, and shows nothing.
         if (!trimmed.equals("")) {
            this.this$0.peerConnectionClient.storeTranslation(translatedText, translatedText);
            DirectCallActivity activity = this.this$0;
            // The text shown is the untrimmed translation.
            activity.displayTranslation(translatedText, translatedText);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public final void onFailure(int statusCode, e_2[] headers, byte[] responseBody, Throwable error) {
      super.onFailure(statusCode, headers, responseBody, error);

      try {
         DirectCallActivity.access$6700(this.this$0);
      } catch (IllegalStateException e) {
         e.printStackTrace();
      }

   }
}
