/*
 * Runs a sign-up and two logins through ApiClient against the server and blocks on each reply with
 * Servers.await. call adapts any two-argument ApiClient request: it passes a ResponseHandler that
 * records the status and the body, then returns both. Users.newEmail gives each run an unused
 * address, so the sign-up always creates a new account.
 */
package com.elrelin.coloradaptinglivewallpaper.network;

import static org.junit.Assert.assertEquals;

import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BiConsumer;

import cz.msebera.android.httpclient.Header;

/** Sign-up and login checks against the backend replacement, with the parameters LoginFragment sends. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void signUpThenAuthCheckFindsTheUserAndRefusesAWrongPassword() {
        String email = Users.newEmail("api");
        // SecondUser.signUpParams builds the sign-up form, and the reply body is the created user
        // as JSON.
        String[] created = call(ApiClient::registerUser, SecondUser.signUpParams(email, "M", "ko"));
        assertEquals("200", created[0]);
        UserInfo user = AppUtils.fromJson(created[1], UserInfo.class);

        String[] login = call(ApiClient::checkAuth, login(email, SecondUser.PASSWORD));
        assertEquals("200", login[0]);
        UserInfo same = AppUtils.fromJson(login[1], UserInfo.class);
        // The login must give back the same call number, with the birth year and status set at
        // sign-up.
        assertEquals(user.getUserCallNumber(), same.getUserCallNumber());
        assertEquals("1990", same.getBirthYear());
        assertEquals("USE", same.getUserStatus());

        // A wrong password comes back through onFailure with 404, and only the status is recorded.
        assertEquals("404", call(ApiClient::checkAuth, login(email, "wrong"))[0]);
    }

    private static RequestParams login(String email, String password) {
        RequestParams params = new RequestParams();
        params.add("email", email);
        params.add("password", password);
        params.put("appType", "ARGO");
        return params;
    }

    /** Runs one request; returns {status, body}. */
    private static String[] call(BiConsumer<RequestParams, ResponseHandler> request, RequestParams params) {
        // reply[0] is the status and reply[1] the body; await waits on the status, so after a
        // failure the body stays null.
        String[] reply = new String[2];
        request.accept(params, new ResponseHandler(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                reply[1] = new String(responseBody);
                reply[0] = String.valueOf(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The handler's own failure handling still runs before the status is recorded.
                super.onFailure(statusCode, headers, responseBody, error);
                reply[0] = String.valueOf(statusCode);
            }
        });
        Servers.await("the reply", () -> reply[0] != null);
        return reply;
    }
}
