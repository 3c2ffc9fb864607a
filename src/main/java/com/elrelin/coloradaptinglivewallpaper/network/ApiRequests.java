/*
 * Sends the app's REST calls through the LoopJ asynchronous HTTP client. Each method builds a new
 * AsyncHttpClient and adds an Authorization header from AppConfig.accountName when it is set. It
 * then resolves the full URL with buildUrl, stores that URL on the response handler, and applies
 * fixed timeouts and a connection cap. For the staging server flavor it installs a socket factory
 * built on TrustAllSocketFactory before it fires the request. Every call returns at once and its
 * outcome arrives later on the ResponseHandler; the calls share no state except the AppConfig
 * fields each one reads.
 */
package com.elrelin.coloradaptinglivewallpaper.network;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The GET, POST, PUT and DELETE calls behind ApiClient's methods, each with the bearer token and
 * the shared client settings.
 */
final class ApiRequests {

    /**
     * No separator is added: a base ending in "/v1" and "/items" give ".../v1/items", so
     * relativeUrl needs its own leading slash when the base has no trailing one.
     */
    static String buildUrl(String relativeUrl) {
        // the log message is built, but the log call takes no argument
        new StringBuilder().append("LoopJ API Call : ").append(AppConfig.apiBaseUrl).append(relativeUrl);
        DebugLog.i();
        return AppConfig.apiBaseUrl + relativeUrl;
    }

    /**
     * Sends a GET with requestParams as its query string; the method returns once the request is
     * queued, and the reply reaches responseHandler later.
     */
    public static void getRequest(String relativeUrl, RequestParams requestParams, ResponseHandler responseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The header is added only when accountName is non-null; an empty name still sends "bearer
        // " with nothing after it.
        String loginToken = AppConfig.accountName;
        if (loginToken != null) {
            client.addHeader("Authorization", "bearer " + loginToken);
        }

        String url = buildUrl(relativeUrl);
        // Set before the request starts, so the handler already holds the full URL by the time any
        // reply reaches it.
        responseHandler.url = url;
        // These settings and the staging block are the same in every request method here and in
        // FileTransferClient; the methods differ only in the final client call.
        client.setConnectTimeout(10000);
        // Connecting may take up to 10000 ms and the reply up to 30000 ms, so an unreachable host
        // fails after about 10 s while a slow server gets 30 s.
        client.setResponseTimeout(30000);
        // The cap of 2 applies to this one client, and since every call makes a fresh client it
        // never limits requests across separate calls.
        client.setMaxConnections(2);

        // Only the staging flavor changes the socket factory; every other flavor keeps the
        // client's default one.
        if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // The empty store goes only to the superclass; the context built in the
                // constructor uses the platform default trust store.
                trustStore.load(null, null);

                TrustAllSocketFactory sf = new TrustAllSocketFactory(trustStore);
                sf.setHostnameVerifier(TrustAllSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);
            } catch (Exception e) {
                // On failure the request is still sent, without the custom socket factory.
                e.printStackTrace();
            }
        }

        client.get(url, requestParams, responseHandler);
    }

    /**
     * Sends a POST; here the same RequestParams become the request body instead of the query
     * string.
     */
    public static void postRequest(String relativeUrl, RequestParams requestParams, ResponseHandler responseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        String loginToken = AppConfig.accountName;
        if(loginToken != null){
            client.addHeader("Authorization", "bearer " + loginToken);
        }

        String url = buildUrl(relativeUrl);
        responseHandler.url = url;
        client.setConnectTimeout(10000);
        client.setResponseTimeout(30000);
        client.setMaxConnections(2);

        if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                TrustAllSocketFactory sf = new TrustAllSocketFactory(trustStore);
                sf.setHostnameVerifier(TrustAllSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        client.post(url, requestParams, responseHandler);
    }

    /**
     * Follows the same steps as postRequest and ends in a PUT that carries requestParams as its
     * body; unlike the GET and POST methods it is visible only within this package.
     */
    static void putRequest(String relativeUrl, RequestParams requestParams, ResponseHandler responseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();

        String loginToken = AppConfig.accountName;
        if (loginToken != null) {
            client.addHeader("Authorization", "bearer " + loginToken);
        }

        String url = buildUrl(relativeUrl);
        responseHandler.url = url;
        client.setConnectTimeout(10000);
        client.setResponseTimeout(30000);
        client.setMaxConnections(2);

        if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                TrustAllSocketFactory sf = new TrustAllSocketFactory(trustStore);
                sf.setHostnameVerifier(TrustAllSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        client.put(url, requestParams, responseHandler);
    }

    /**
     * Takes no RequestParams, so only the URL and the Authorization header reach the server.
     */
    static void deleteRequest(String relativeUrl, ResponseHandler responseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();

        String loginToken = AppConfig.accountName;
        if (loginToken != null) {
            client.addHeader("Authorization", "bearer " + loginToken);
        }

        String url = buildUrl(relativeUrl);
        responseHandler.url = url;
        client.setConnectTimeout(10000);
        client.setResponseTimeout(30000);
        client.setMaxConnections(2);

        if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                TrustAllSocketFactory sf = new TrustAllSocketFactory(trustStore);
                sf.setHostnameVerifier(TrustAllSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        client.delete(url, responseHandler);
    }



    // Socket factory whose SSL context checks server certificates against the platform's default trust store
    static final class TrustAllSocketFactory extends SSLSocketFactory {

        /**
         * Runs after super returns and before the constructor body, which is why the constructor
         * must declare NoSuchAlgorithmException.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        /**
         * Throws one of the declared checked exceptions when the TLS context or the default trust
         * manager cannot be made; the request methods catch these and send the request without
         * this factory.
         */
        public TrustAllSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException,
                NoSuchAlgorithmException, UnrecoverableKeyException {
            super(truststore);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            // No key managers, so no client certificate is offered; a null random source selects
            // the default SecureRandom.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }


        /**
         * Used for new connections: the unconnected socket comes from the constructor's SSLContext
         * and not from the superclass.
         */
        @Override
        public final Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }


        /**
         * Used when TLS is layered over a socket that is already connected, for example one opened
         * through a proxy; host and port name the far end for the handshake.
         */
        @Override
        public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // With autoClose true, closing the returned TLS socket also closes the wrapped one.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

    }
}
