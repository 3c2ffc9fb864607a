/*
 * Three static methods share one pattern: build a fresh AsyncHttpClient, set an Authorization
 * header, compose a URL from AppConfig fields, and record that URL on the caller's
 * ResponseHandler. Each then applies the same timeouts and connection cap and starts an
 * asynchronous POST or GET whose outcome reaches the caller only through that handler. Nothing is
 * kept between calls except what AppConfig holds.
 */
package com.elrelin.coloradaptinglivewallpaper.network;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.security.KeyStore;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

public class FileTransferClient {

    private static volatile FileTransferClient instance;

    /**
     * Returns one shared instance. If the constructor throws, the trace is printed and null is
     * returned, so a later call tries again.
     */
    public static synchronized FileTransferClient getInstance(){
        if(instance == null) {
            synchronized (FileTransferClient.class) {
                if (instance == null) {
                    try {
                        instance = new FileTransferClient();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Sends requestParams as a POST to the file endpoint with a fixed token header.
     */
    public static void uploadFile(RequestParams requestParams, ResponseHandler responseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Authorization", "AUTHORIZATION_TOKEN_PLACEHOLDER");
        // No separator or escaping is added; with chatSslPort 8443 the URL is
        // "<chatUrl>:8443/file".
        String url = AppConfig.chatUrl + ":" + AppConfig.chatSslPort + "/file";
        // The URL is written onto the handler before the request starts, so its callbacks can see
        // it; reusing one handler for two calls overwrites it.
        responseHandler.url = url;

        // Limits are 10 s to connect, 30 s for a response and two connections. Each call builds a
        // new client, so the cap applies per call.
        client.setConnectTimeout(10000);
        client.setResponseTimeout(30000);
        client.setMaxConnections(2);

        if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                ApiRequests.TrustAllSocketFactory sf = new ApiRequests.TrustAllSocketFactory(trustStore);
                sf.setHostnameVerifier(ApiRequests.TrustAllSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returns at once; success or failure arrives later through the handler's callbacks.
        client.post(url, requestParams, responseHandler);
    }

    /**
     * Fetches a file by id with a Basic header built from "userName:fileServerUrl" encoded in
     * Base64. For example "ann" and "x" give "ann:x", which becomes "Basic YW5uOng=".
     */
    public static void downloadFile(String fileUUID, ResponseHandler responseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        String credentials = AppConfig.userName + ":" + AppConfig.fileServerUrl;
        client.addHeader("Authorization", "Basic " + new String(Base64.encodeBase64(credentials.getBytes())));

        // The id is appended without escaping, so a null id yields a path ending in "argo/null".
        String url = AppConfig.chatUrl + ":" + AppConfig.chatSslPort + "/plugins/filetransfer/argo/" + fileUUID;
        responseHandler.url = url;
        client.setConnectTimeout(10000);
        client.setResponseTimeout(30000);
        client.setMaxConnections(2);

        if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                ApiRequests.TrustAllSocketFactory sf = new ApiRequests.TrustAllSocketFactory(trustStore);
                sf.setHostnameVerifier(ApiRequests.TrustAllSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Null params mean no query string is added to the URL.
        client.get(url, null, responseHandler);
    }


    /**
     * The mode is chosen by key presence: a "downloadUrl" key is used as-is with the token header.
     * Otherwise the URL is built from "fileUUID" with Basic auth, and its host and port come from
     * chatServerAddress and chatBoshPort rather than the fields downloadFile uses.
     */
    public static void downloadFromMap(HashMap<String, String> urlInfo, ResponseHandler responseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url;
        // containsKey is true even when the stored value is null, in which case url becomes null.
        if(urlInfo.containsKey("downloadUrl")) {
            client.addHeader("Authorization", "AUTHORIZATION_TOKEN_PLACEHOLDER");
            url = urlInfo.get("downloadUrl");
        } else {
            String credentials = AppConfig.userName + ":" + AppConfig.fileServerUrl;
            client.addHeader("Authorization", "Basic " + new String(Base64.encodeBase64(credentials.getBytes())));

            // If neither key is present, fileId is null and the path ends in "argo/null".
            String fileId = urlInfo.get("fileUUID");
            url = AppConfig.chatServerAddress + ":" + AppConfig.chatBoshPort + "/plugins/filetransfer/argo/" + fileId;
        }
        responseHandler.url = url;

        client.setConnectTimeout(10000);
        client.setResponseTimeout(30000);
        client.setMaxConnections(2);

        if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                ApiRequests.TrustAllSocketFactory sf = new ApiRequests.TrustAllSocketFactory(trustStore);
                sf.setHostnameVerifier(ApiRequests.TrustAllSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        client.get(url, null, responseHandler);
    }


}
