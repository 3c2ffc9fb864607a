package com.elrelin.coloradaptinglivewallpaper;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;
import com.loopj.android.http.RequestParams;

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

import cz.msebera.android.httpclient.Header;

/**
 * Test support: a second account on the local servers, signed up through the app's ApiClient and
 * connected to XMPP through its own XmppManager, as another phone running the app would be.
 */
public final class SecondUser {

    public final String callNumber;
    public final XmppManager xmpp = new XmppManager();
    /** Bodies of the XMPP messages this user received. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private SecondUser(String callNumber) {
        this.callNumber = callNumber;
    }

    /** Signs the user up at the backend (the app must be past its client token) and logs in to XMPP. */
    public static SecondUser signUp(String name, String gender) throws Exception {
        String email = Users.newEmail(name);
        RequestParams params = new RequestParams();
        params.add("email", email);
        params.add("password", "secret1");
        params.add("birthYear", "1990");
        params.add("genderCode", gender);
        params.add("languageCode", "en");
        params.add("countryCode", "US");
        params.add("timezone", "UTC");
        String[] body = new String[1];
        ApiClient.registerUser(params, handler(body));
        Servers.await("sign-up of " + name, () -> body[0] != null);
        SecondUser user = new SecondUser(new JSONObject(body[0]).getString("userCallNumber"));
        user.xmpp.connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user.callNumber, email.substring(0, email.indexOf('@')))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setResource("argo").setServiceName("argo").setHost(AppConfig.chatHost)
                .setPort(Integer.parseInt(AppConfig.xmppPort)).build());
        user.xmpp.connection.addAsyncStanzaListener(stanza -> user.received.add(((Message) stanza).getBody()),
                stanza -> stanza instanceof Message && ((Message) stanza).getBody() != null);
        user.xmpp.connection.connect();
        user.xmpp.connection.login();
        return user;
    }

    /** Sends a chat text the way the chat screen does. */
    public void sendChat(String toNumber, String text) throws Exception {
        ChatManager.getInstanceFor(xmpp.connection).createChat(toNumber + "@argo")
                .sendMessage(XmppManager.buildChatJson(text, text));
    }

    /** Runs an ApiClient call as this user (its URLs name the user from AppConfig.userName); returns the body. */
    public String rest(String what, Consumer<ResponseHandler> call) {
        return restAs(callNumber, what, call);
    }

    /** Runs an ApiClient call as the given user and returns the answer's body ("ERROR <status>" on failure). */
    public static String restAs(String user, String what, Consumer<ResponseHandler> call) {
        String me = AppConfig.userName;
        String[] body = new String[1];
        AppConfig.userName = user;
        try {
            call.accept(handler(body));
        } finally {
            AppConfig.userName = me;
        }
        Servers.await(what, () -> body[0] != null);
        return body[0];
    }

    /** A handler that stores the answer's body (or "ERROR <status>") in body[0]. */
    public static ResponseHandler handler(String[] body) {
        return new ResponseHandler(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                body[0] = responseBody == null ? "" : new String(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                body[0] = "ERROR " + statusCode;
            }
        };
    }

    public void close() {
        xmpp.connection.disconnect();
    }
}
