package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Test support: the other user of a chat, a second account driven through the app's own ApiClient
 * (as this user) and its own XmppManager connection; it keeps the message bodies it receives.
 */
final class Peer {
    final String callNumber;
    final XmppManager xmpp = new XmppManager();
    final List<JSONObject> received = new CopyOnWriteArrayList<>();

    private Peer(String callNumber) {
        this.callNumber = callNumber;
    }

    /** Signs a user up through ApiClient and logs it in to the XMPP server (needs the client token). */
    static Peer signUp(String languageCode) throws Exception {
        String email = Users.newEmail("peer");
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", "secret1");
        params.put("birthYear", "1990");
        params.put("genderCode", "F");
        params.put("languageCode", languageCode);
        params.put("countryCode", "US");
        params.put("timezone", "UTC");
        Peer peer = new Peer(new JSONObject(new String(bytes(h -> ApiClient.registerUser(params, h)))).getString("userCallNumber"));
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(peer.callNumber, email.substring(0, email.indexOf('@')))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).setResource("argo")
                .setServiceName("argo").setHost(AppConfig.chatHost).setPort(Integer.parseInt(AppConfig.xmppPort)).build();
        peer.xmpp.connection = new XMPPTCPConnection(config);
        peer.xmpp.connection.addAsyncStanzaListener(stanza -> {
            String body = stanza instanceof Message ? ((Message) stanza).getBody() : null;
            if (body != null) {
                try {
                    peer.received.add(new JSONObject(body));
                } catch (Exception ignored) {
                }
            }
        }, null);
        peer.xmpp.connection.connect().login();
        return peer;
    }

    /** Runs a REST call as this user: ApiClient takes the acting user from AppConfig.userName when it builds the URL. */
    String rest(Consumer<ResponseHandler> request) {
        String me = AppConfig.userName;
        AppConfig.userName = callNumber;
        try {
            return new String(bytes(request));
        } finally {
            AppConfig.userName = me;
        }
    }

    /** Sends a chat text the way the app's chat screen builds it. */
    void sendChat(String to, String text) throws Exception {
        ChatManager.getInstanceFor(xmpp.connection).createChat(to + "@argo").sendMessage(XmppManager.buildChatJson(text, callNumber));
    }

    /** Waits for the next received message of the given msg_type and returns its msg_body. */
    JSONObject await(AppConfig.MessageType type) {
        JSONObject[] found = new JSONObject[1];
        Servers.await("a " + type + " message at the peer", () -> {
            for (JSONObject json : received) {
                if (json.optInt("msg_type") == type.ordinal()) {
                    found[0] = json;
                    received.remove(json);
                    return true;
                }
            }
            return false;
        });
        return found[0].optJSONObject("msg_body");
    }

    /** Starts a request and idles the main looper until it answers; returns the body, or fails on an error status. */
    static byte[] bytes(Consumer<ResponseHandler> request) {
        byte[][] result = new byte[1][];
        int[] status = new int[1];
        request.accept(new ResponseHandler(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                status[0] = statusCode;
                result[0] = body;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                status[0] = statusCode == 0 ? -1 : statusCode;
                result[0] = body == null ? String.valueOf(error).getBytes() : body;
            }
        });
        Servers.await("a server answer", () -> status[0] != 0);
        if (status[0] != 200) {
            throw new AssertionError("status " + status[0] + ": " + new String(result[0]));
        }
        return result[0];
    }
}
