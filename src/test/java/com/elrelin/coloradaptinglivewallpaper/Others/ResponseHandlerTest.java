/*
 * Checks the shared failure path of ResponseHandler against two kinds of failure: a port where
 * nothing listens, and an HTTP error answer from the local backend. A handler subclass records the
 * status code in a one-element array, either from onSuccess or after calling super.onFailure, and
 * Servers.await idles the main looper until that slot leaves -1. The test expects the network
 * toast for status 0 and no toast for a 404.
 */
package com.elrelin.coloradaptinglivewallpaper.Others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import cz.msebera.android.httpclient.Header;

/** The failure path every request handler of the app passes through (super.onFailure). */
@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerTest {

    @Test
    public void aRefusedConnectionShowsTheNetworkToastAndAnErrorStatusDoesNot() throws Exception {
        // The slot stays at -1 until a callback fires; -1 is never a real status, so the await
        // condition can tell "no answer yet" apart from any answer, including 0.
        int[] status = {-1};
        String base = AppConfig.apiBaseUrl;
        // Binding port 0 lets the OS pick a free port, and try-with-resources closes the socket at
        // once, so nothing listens there and the request to it is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            AppConfig.apiBaseUrl = "http://127.0.0.1:" + free.getLocalPort() + "/api/";
        }
        // The finally block restores the base URL even when the wait times out, so later tests in
        // the same JVM reach the real local server again.
        try {
            ApiClient.getServer(handler(status));
            Servers.await("the refused request", () -> status[0] != -1);
        } finally {
            AppConfig.apiBaseUrl = base;
        }
        // A refused connection has no HTTP answer, so onFailure sees status 0.
        assertEquals(0, status[0]);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.LN_LOGIN_NETWORK_BAD),
                ShadowToast.getTextOfLatestToast());

        // ShadowToast keeps the latest toast across requests; resetting it lets the null assertion
        // below see only what the second request showed.
        ShadowToast.reset();
        status[0] = -1;
        // This request goes to the restored, working server, which answers an unknown user with
        // 404.
        ApiClient.getUser("no-such-user", handler(status));
        Servers.await("the refused lookup", () -> status[0] != -1);
        assertEquals(404, status[0]);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private static ResponseHandler handler(int[] status) {
        return new ResponseHandler(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                status[0] = statusCode;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // super.onFailure runs before the status is recorded, so by the time the awaited
                // condition turns true the toast logic has already run.
                super.onFailure(statusCode, headers, responseBody, error);
                status[0] = statusCode;
            }
        };
    }
}
