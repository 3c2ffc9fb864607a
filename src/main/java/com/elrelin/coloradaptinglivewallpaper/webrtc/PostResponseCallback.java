/*
 * Handles the HTTP reply to a POST made for a WebSocketRTCClient and turns failures into
 * client.reportError calls. Only MESSAGE posts have their body checked: the JSON result field must
 * equal SUCCESS, and a missing field or an unparsable body is reported as a JSON error.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import org.json.JSONException;
import org.json.JSONObject;

import com.elrelin.coloradaptinglivewallpaper.database.HttpClient;

final class PostResponseCallback implements HttpClient.HttpCallback {
    final WebSocketRTCClient client;
    final WebSocketRTCClient.MessageType messageType;

    PostResponseCallback(WebSocketRTCClient client,WebSocketRTCClient.MessageType messageType){
        this.client = client;
        this.messageType = messageType;
    }

    @Override
    public void onHttpComplete(String responseBody) {
         // For LEAVE posts a completed reply is ignored, though transport errors are still
         // reported by onHttpError.
         if (messageType != WebSocketRTCClient.MessageType.MESSAGE) {
            return;
        }
        try {
            JSONObject roomJson = new JSONObject(responseBody);
            String result = roomJson.getString("result");
            if (!result.equals("SUCCESS")) {
                client.reportError("GAE POST error: " + result);
            }
        } catch (JSONException e) {
            client.reportError("GAE POST JSON error: " + e.toString());
        }
    }

    @Override
    public void onHttpError(String errorMessage) {
        client.reportError("GAE POST error: " + errorMessage);
    }
};
