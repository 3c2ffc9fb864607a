/*
 * Handles the HTTP response to a translation request for a chat line typed during a direct call.
 * On success it decodes the body and parses the first translation. If that is not blank, it sends
 * the original text and the translation over the chat session and shows both on screen. A failed
 * request only runs the base handler and the main-thread check, so nothing is shown.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.Context;

import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Handles a translation response. Only a non-blank first translation is sent, with the typed
 * text it translates.
 */
final class TranslateResponseHandler extends ResponseHandler {
   final DirectCallActivity activity;
   /**
    * The original typed text, kept from the request so it can be sent and shown beside the
    * translation.
    */
   final String content;

   TranslateResponseHandler(DirectCallActivity activity, Context context, String content) {
      super(context);
      this.activity = activity;
      this.content = content;
   }

   @Override
   public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
      // Converted before checkIsOnMainThread runs. Its IllegalStateException is only logged in
      // both callbacks.
      String response = new String(responseBody);

      try {
         DirectCallActivity.checkIsOnMainThread(this.activity);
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
            // The untrimmed translation is sent, so any surrounding whitespace reaches the peer as
            // received.
            this.activity.chatSession.sendMessage(this.content, translatedText);
            DirectCallActivity activity = this.activity;
            // The typed text is shown with the untrimmed translation under it.
            activity.showChatMessage(this.content, translatedText);
         }
      } catch (Exception e) {
         // Also catches exceptions from sendMessage and showChatMessage, so a failure there is
         // only logged.
         e.printStackTrace();
      }

   }

   @Override
   public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
      super.onFailure(statusCode, headers, responseBody, error);

      try {
         DirectCallActivity.checkIsOnMainThread(this.activity);
      } catch (IllegalStateException e) {
         e.printStackTrace();
      }

   }
}
