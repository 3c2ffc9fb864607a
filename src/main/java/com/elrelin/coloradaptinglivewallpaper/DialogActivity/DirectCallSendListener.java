/*
 * Handles the send button of DirectCallActivity's call chat. It reads the typed text, compares the
 * current user's language code with the friend's, and then either hands the text to
 * ApiClient.translateText with the friend's code as target, or sends it through the activity's
 * chatSession and shows it locally. AppConfig.currentUser must be set before a click, and its
 * language code must be non-null for the equals check.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;
import android.widget.EditText;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

final class DirectCallSendListener implements View.OnClickListener {
    private final DirectCallActivity activity;

    public DirectCallSendListener(DirectCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final String content = ((EditText) activity.findViewById(R.id.call_chat_edit_text)).getText().toString();
        String checkTranslate = "checkTranslate " + content;
        DebugLog.verbose();
        String myCode = AppConfig.currentUser.getLanguageCode();
        String friendCode = activity.userInfo.getLanguageCode();
        // Translation runs only when the two language codes differ and translation is on. That
        // path skips the blank check, and TranslateResponseHandler handles the response.
        if (!myCode.equals(friendCode) && activity.translateEnabled) {
            ApiClient.getInstance().translateText(content, friendCode, new TranslateResponseHandler(activity, activity, content));
        } else {
            // Whitespace-only input such as "   " trims to empty, so nothing is sent and nothing
            // is shown.
            if (!content.trim().equals("")) {
                activity.chatSession.sendMessage(content, "");
                // The same text and the same empty second argument go to both the session and the
                // local display, so the shown message matches what was sent.
                activity.showChatMessage(content, "");
            }
        }
    }
}
