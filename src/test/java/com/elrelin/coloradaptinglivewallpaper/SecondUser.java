/*
 * Provides a second app user for tests that need another party. register posts the sign-up form
 * through ApiClient, and the constructor derives the XMPP credentials and an unconnected
 * connection from the answer; login then attaches a listener that collects message bodies into
 * received and connects. await scans received for app messages of a type and removes what it
 * returns. rest, restAs and as swap AppConfig.userName around an ApiClient call, and bytes turns
 * any ApiClient call into a blocking one by idling the main looper.
 */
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
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import cz.msebera.android.httpclient.Header;

/**
 * Test support: a second account on the local servers, signed up through the app's ApiClient, with
 * an XmppManager of its own whose connection is configured as MainActivity configures it (no app
 * listeners), as another phone running the app would be. It keeps the bodies of the messages it receives.
 */
public final class SecondUser {

    /**
     * The backend password for every account made here; the XMPP password is the e-mail's local
     * part instead.
     */
    public static final String PASSWORD = "secret1";

    public final String email;
    public final String callNumber;
    /** The sign-up answer: the user as the backend keeps it (JSON). */
    public final String json;
    /**
     * An XmppManager of its own, separate from the XmppManager.getInstance() that the app under
     * test uses.
     */
    public final XmppManager xmpp = new XmppManager();
    /** Bodies of the XMPP messages this user received. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private SecondUser(String email, String json) throws JSONException {
        this.email = email;
        this.json = json;
        // The call number from the sign-up JSON is the XMPP username; getString throws
        // JSONException if the answer lacks it.
        callNumber = new JSONObject(json).getString("userCallNumber");
        xmpp.username = callNumber;
        xmpp.password = email.substring(0, email.lastIndexOf("@"));
        // The service name "argo" matches the "@argo" addresses used in sendChat; the connection
        // is only built here, and login connects it.
        xmpp.connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(xmpp.username, xmpp.password)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setResource("argo").setServiceName("argo").setHost(AppConfig.chatHost)
                .setPort(Integer.parseInt(AppConfig.xmppPort)).build());
    }

    /** Signs an English-speaking user up and logs it in to XMPP. */
    public static SecondUser signUp(String name, String gender) throws Exception {
        return register(name, gender, "en").login();
    }

    /** Signs a user up at the backend (the app must be past its client token); it is not on XMPP yet. */
    public static SecondUser register(String name, String gender, String language) throws JSONException {
        String email = Users.newEmail(name);
        RequestParams params = signUpParams(email, gender, language);
        // bytes blocks until the answer and throws AssertionError on a failure status, so the
        // constructor only ever receives a success body.
        return new SecondUser(email, new String(bytes("sign-up of " + name, h -> ApiClient.registerUser(params, h))));
    }

    /** The sign-up form as LoginFragment sends it; a "ko" user lives in KR (Asia/Seoul), others in the US (UTC). */
    public static RequestParams signUpParams(String email, String gender, String language) {
        // Only "ko" switches to KR and Asia/Seoul; any other code, null included, gets US and UTC,
        // since "ko".equals(null) is false.
        boolean korean = "ko".equals(language);
        RequestParams params = new RequestParams();
        params.add("email", email);
        params.add("password", PASSWORD);
        params.add("birthYear", "1990");
        params.add("genderCode", gender);
        params.add("languageCode", language);
        params.add("countryCode", korean ? "KR" : "US");
        params.add("timezone", korean ? "Asia/Seoul" : "UTC");
        params.put("appType", "ARGO");
        return params;
    }

    /** Logs in to the XMPP server; the bodies of the messages it receives go to received. */
    public SecondUser login() throws Exception {
        // The filter passes only Message stanzas with a body, so the cast in the listener cannot
        // fail and received holds no nulls. The listener is added before connect, so no message
        // that arrives after login is missed.
        xmpp.connection.addAsyncStanzaListener(stanza -> received.add(((Message) stanza).getBody()),
                stanza -> stanza instanceof Message && ((Message) stanza).getBody() != null);
        xmpp.connection.connect().login();
        return this;
    }

    /** Sends a chat text the way the chat screen builds it. */
    public void sendChat(String toNumber, String text) throws Exception {
        // The recipient's JID is its call number at "argo", and the body comes from the app's own
        // XmppManager.buildChatJson, so the receiving app parses it like a real chat.
        ChatManager.getInstanceFor(xmpp.connection).createChat(toNumber + "@argo")
                .sendMessage(XmppManager.buildChatJson(text, callNumber));
    }

    /** Waits for a received app message of the type (and sub_type, unless -1); takes it from received and returns its msg_body. */
    public JSONObject await(AppConfig.MessageType type, int subType) {
        // A one-element array lets the lambda hand the match back out.
        JSONObject[] found = new JSONObject[1];
        Servers.await("a " + type + " message " + subType + " at " + callNumber, () -> {
            for (String body : received) {
                try {
                    JSONObject message = new JSONObject(body);
                    // msg_body is read before the type check, so any body that is not JSON or has
                    // no msg_body throws and is skipped, even when subType is -1.
                    JSONObject inner = message.getJSONObject("msg_body");
                    // msg_type is compared with the enum's ordinal, so the match depends on the
                    // order in which MessageType declares its constants; sub_type is read only
                    // when subType is 0 or more.
                    if (message.getInt("msg_type") == type.ordinal() && (subType < 0 || inner.getInt("sub_type") == subType)) {
                        // Removing the match makes a second await for the same type wait for a new
                        // message instead of returning this one again.
                        received.remove(body);
                        found[0] = inner;
                        return true;
                    }
                } catch (JSONException ignored) {
                    // not an app message
                }
            }
            return false;
        });
        return found[0];
    }

    /** Uploads a profile photo as LoginFragment does. */
    public void uploadPhoto(byte[] photo) {
        RequestParams params = new RequestParams();
        params.put("profileImage", new ByteArrayInputStream(photo), "photo.jpg", "image/jpeg");
        // Goes through rest, so AppConfig.userName is this user's call number while updateProfile
        // builds its request.
        rest("photo of " + callNumber, h -> ApiClient.updateProfile(params, h));
    }

    /** Runs an ApiClient call as this user (its URLs name the user from AppConfig.userName); returns the body. */
    public String rest(String what, Consumer<ResponseHandler> call) {
        return restAs(callNumber, what, call);
    }

    /** Runs an ApiClient call as the given user; returns the answer's body. */
    public static String restAs(String user, String what, Consumer<ResponseHandler> call) {
        // as wraps only the call that starts the request; bytes waits afterwards, when userName
        // has already been restored, so only what ApiClient reads while issuing the request sees
        // the swapped name.
        return new String(bytes(what, h -> as(user, () -> call.accept(h))));
    }

    /** Runs code of the app that reads the own number from AppConfig.userName, as the given user. */
    public static void as(String user, Runnable code) {
        String me = AppConfig.userName;
        AppConfig.userName = user;
        try {
            code.run();
        } finally {
            // The previous name is restored even when the code throws, so a failing step cannot
            // leave later tests running as another user.
            AppConfig.userName = me;
        }
    }

    /** Runs an ApiClient call and idles the main looper until it answers; returns the body, failing on an error status. */
    public static byte[] bytes(String what, Consumer<ResponseHandler> call) {
        // One-element arrays serve as slots that the anonymous handler can write.
        byte[][] body = new byte[1][];
        String[] error = new String[1];
        call.accept(new ResponseHandler(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // An empty answer becomes a zero-length array, so the non-null check in the await
                // still counts it as success.
                body[0] = responseBody == null ? new byte[0] : responseBody;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                // Records, e.g., "404: " plus the body, or status 0 plus the Throwable's text when
                // there is no body; super is not called, so no toast is shown.
                error[0] = statusCode + ": " + (responseBody == null ? e : new String(responseBody));
            }
        });
        // Fails through Servers.await after 15 s if neither callback has run.
        Servers.await(what, () -> body[0] != null || error[0] != null);
        if (error[0] != null) {
            throw new AssertionError(what + " failed with status " + error[0]);
        }
        return body[0];
    }

    public void close() {
        // Only the XMPP connection is closed; the account stays at the backend.
        xmpp.connection.disconnect();
    }
}
