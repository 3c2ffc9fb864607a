package com.elrelin.coloradaptinglivewallpaper.network;

import b.a.a.a.e.d.g;

import com.b.a.a.o;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class ApiClient2 {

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

    public static void getRequest(String relativeUrl, o requestParams, ResponseHandler responseHandler) {
        com.b.a.a.a_2 client = new com.b.a.a.a_2();
        // The header is added only when accountName is non-null; an empty name still sends "bearer
        // " with nothing after it.
        String loginToken = AppConfig.accountName;
        if (loginToken != null) {
            client.a("Authorization", "bearer " + loginToken);
        }

        String url = buildUrl(relativeUrl);
        responseHandler.url = url;
        // These settings and the staging block are the same in every request method here and in
        // FileTransferClient; the methods differ only in the final client call.
        client.a(10000);
        client.b(30000);
        client.c(2);

        if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // The empty store goes only to the superclass; the context built in the
                // constructor uses the platform default trust store.
                trustStore.load(null, null);

                TrustAllSocketFactory sf = new TrustAllSocketFactory(trustStore);
                sf.a(TrustAllSocketFactory.b_4);

                client.a(sf);
            } catch (Exception e) {
                // On failure the request is still sent, without the custom socket factory.
                e.printStackTrace();
            }
        }

        client.a(url, requestParams, responseHandler);
    }

    public static void postRequest(String relativeUrl, o requestParams, ResponseHandler responseHandler) {
        com.b.a.a.a_2 client = new com.b.a.a.a_2();
        String loginToken = AppConfig.accountName;
        if(loginToken != null){
            client.a("Authorization", "bearer " + loginToken);
        }

        String url = buildUrl(relativeUrl);
        responseHandler.url = url;
        client.a(10000);
        client.b(30000);
        client.c(2);

        if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                TrustAllSocketFactory sf = new TrustAllSocketFactory(trustStore);
                sf.a(TrustAllSocketFactory.b_4);

                client.a(sf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        client.b(url, requestParams, responseHandler);
    }

    static void putRequest(String relativeUrl, o requestParams, ResponseHandler responseHandler) {
        com.b.a.a.a_2 client = new com.b.a.a.a_2();

        String loginToken = AppConfig.accountName;
        if (loginToken != null) {
            client.a("Authorization", "bearer " + loginToken);
        }

        String url = buildUrl(relativeUrl);
        responseHandler.url = url;
        client.a(10000);
        client.b(30000);
        client.c(2);

        if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                TrustAllSocketFactory sf = new TrustAllSocketFactory(trustStore);
                sf.a(TrustAllSocketFactory.b_4);

                client.a(sf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        client.c(url, requestParams, responseHandler);
    }



    // Socket factory whose SSL context checks server certificates against the platform's default trust store
    static final class TrustAllSocketFactory extends g {

        /**
         * Runs after super returns and before the constructor body, which is why the constructor
         * must declare NoSuchAlgorithmException.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TrustAllSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException,
                NoSuchAlgorithmException {
            super(truststore);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            // No key managers, so no client certificate is offered; a null random source selects
            // the default SecureRandom.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }


        @Override
        public final Socket a() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }


        @Override
        public final Socket a(Socket socket, String host, int port) throws IOException {
            // autoClose is true, so closing the returned TLS socket also closes the wrapped one.
            return sslContext.getSocketFactory().createSocket(socket, host, port, true);
        }

    }
}
