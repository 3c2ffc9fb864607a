/*
 * On success the reply body is parsed, and a usable translation goes to chatSession.sendMessage
 * and then to addChatItem. Both calls get the same text in both arguments. On failure only the
 * ResponseHandler superclass and stopTranslating run. Each path guards stopTranslating separately
 * against IllegalStateException, so that exception never stops the steps after it.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.Context;

import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Handles the translation reply and sends any non-blank result to the peer and the chat list.
 */
final class CallTranslateResponseHandler extends ResponseHandler {
    final CallFragment fragment;

    CallTranslateResponseHandler(CallFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // new String uses the platform default charset, which is UTF-8 on Android. It is outside
        // any try, so a null body throws out of onSuccess before stopTranslating runs.
        String response = new String(responseBody);
        try {
            // stopTranslating runs first on both success and failure, so the translating state
            // ends even when the body cannot be parsed.
            this.fragment.stopTranslating();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        try {
            JSONObject obj = new JSONObject(response);
            // Expects data.translations[0].translatedText. A missing key or an empty array throws,
            // is caught below, and nothing is sent.
            String translatedText = obj.getJSONObject("data").getJSONArray("translations").getJSONObject(0).getString("translatedText");
            new StringBuilder().append("CallFragment").append(this.fragment.hashCode());
            new StringBuilder().append("Translate CALL : ").append(translatedText);
            DebugLog.verbose();
            // Blank or whitespace-only translations are neither sent to the peer nor added to the
            // chat list.
            if (!translatedText.trim().equals("")) {
                // If sendMessage throws, the catch below skips addChatItem, so the chat list shows
                // only text that reached the send call without error.
                this.fragment.chatSession.sendMessage(translatedText,translatedText);

                this.fragment.addChatItem(translatedText, translatedText);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override

    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // The superclass handles the failure before the translating state is ended.
        super.onFailure(statusCode, headers, responseBody, error);

        try {
            this.fragment.stopTranslating();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
