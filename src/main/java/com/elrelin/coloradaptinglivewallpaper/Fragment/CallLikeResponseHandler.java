/*
 * Handles the server's reply to a like for one user. On success, uiHandler first gets 1013. The
 * stored like count is then raised locally when one exists, the like goes out over XmppManager,
 * and 1015 carries the new count to the UI. When the chat session's ICON feature bit is set, a
 * JSON icon message also goes to the peer over the WebRTC data channel. On failure the superclass
 * always runs first, and only a 409 adds the LN_CALL_ALLREADY_LIKEIT toast and another 1013.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.Context;
import android.os.Message;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.LikeItModel;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.webrtc.ChatSession;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;

import java.nio.ByteBuffer;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import org.webrtc.DataChannel;

/**
 * Handles the reply to a like request for the given user. Success updates the stored count,
 * notifies the peer and posts UI messages.
 */
final class CallLikeResponseHandler extends ResponseHandler {
    final CallFragment fragment;
    /**
     * The liked user; this handler changes its like count in place.
     */
    final UserInfo userInfo;

    CallLikeResponseHandler(CallFragment fragment, Context context, UserInfo userInfo) {
        super(context);
        this.fragment = fragment;
        this.userInfo = userInfo;
    }

    @Override

    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

        new StringBuilder().append("CallFragment").append(this.fragment.hashCode());
        DebugLog.info();
        // A new Message is built for every send, because a Message must not be reused once it has
        // been queued.
        Message msg = new Message();
        msg.what = 1013;
        this.fragment.uiHandler.sendMessage(msg);
        int likeitCount;

        // A null stored count skips the local database update, and the UI is still told the count
        // is 1.
        if(this.userInfo.getLikeItCount() != null){
            // The stored count must be a decimal integer string, which parseInt requires. For
            // example "4" becomes 5 and is stored back as "5".
            likeitCount = Integer.parseInt(this.userInfo.getLikeItCount());

            // If parseInt threw above, onSuccess has already exited by now, after 1013 but before
            // sendLikeIt and 1015.
            likeitCount++;
            this.userInfo.setLikeItCount(Integer.toString(likeitCount));
            int result = AppDatabase.getInstance().checkUserInTable("UserTable",this.userInfo.getUserCallNumber());
            // The user row is rewritten only when checkUserInTable returns 25535. Any other result
            // leaves UserTable untouched, while the like record below is still updated.
            if(result == 25535)
                AppDatabase.getInstance().updateUser(this.userInfo.getUserCallNumber(), this.userInfo);
            // The like record pairs AppConfig.userName as sender with this user's call number as
            // receiver, plus the incremented count.
            LikeItModel model = new LikeItModel();
            model.setSender(AppConfig.userName);
            model.setReceiver(this.userInfo.getUserCallNumber());
            model.setLikeItCount(likeitCount);
            AppDatabase.getInstance().updateLikeIt(model);
        }else {
            likeitCount = 1;
        }

        // Sent in both branches, after any local update.
        XmppManager.getInstance().sendLikeIt(userInfo.getUserCallNumber());

        msg = new Message();
        msg.what = 1015;
        // arg1 carries the new count, so 5 after a stored "4", or 1 when there was none.
        msg.arg1 = likeitCount;
        this.fragment.uiHandler.sendMessage(msg);

        boolean iconShown;
        // featureFlags hold one bit per ChatFeature ordinal. The icon message goes over the data
        // channel only when the ICON bit is set.
        iconShown = (fragment.chatSession.featureFlags & (1 << ChatSession.DataChannelParams.ChatFeature.ICON.ordinal())) != 0;
        if(iconShown){
            // The session is read again from the fragment, so a session swapped in between this
            // line and the flag check is the one used.
            ChatSession session = fragment.chatSession;
            try {
                // MType 2, IconIndex 0, an empty Url and ItemId "like" are the fixed values this
                // path always sends.
                JSONObject object = new JSONObject();
                object.put("MType", 2);
                object.put("IconIndex", 0);
                object.put("Url", "");
                object.put("ItemId", "like");
                // binary=false sends the JSON as a text frame. A failure here is only printed,
                // because the like is already counted.
                session.dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(object.toString().getBytes()), false));
                new StringBuilder().append("sendIcon, ").append(object.toString());
                DebugLog.verbose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // The superclass handles every failure before the 409 check below.
        super.onFailure(statusCode, headers, responseBody, error);
        // Only 409 gets a toast and message 1013. Other failures rely on the base handler alone.
        if (statusCode == 409) {
            AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_CALL_ALLREADY_LIKEIT);

            Message msg = new Message();
            msg.what = 1013;
            this.fragment.uiHandler.sendMessage(msg);
        }
    }
}
