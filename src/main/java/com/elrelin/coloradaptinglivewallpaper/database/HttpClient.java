/*
 * Sends one HTTP request away from the caller's thread and hands the outcome to an HttpCallback.
 * send starts a fresh thread that runs sendSync. sendSync opens the connection, writes the
 * optional body as UTF-8, accepts only status 200 and reads the whole reply into a string. Both
 * callbacks run on that worker thread, so a caller that touches views must move to the main thread
 * itself. Each instance holds its request as final fields and shares nothing with other instances.
 */
package com.elrelin.coloradaptinglivewallpaper.database;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request sent on a thread of its own. The reply body, or the reason it failed, goes to
 * the callback on that thread.
 */
public class HttpClient {
    public interface HttpCallback {
        void onHttpComplete(String body);

        void onHttpError(String errorMessage);
    }

    /**
     * Applies separately to connecting and to each blocking read, so a slow reply can take longer
     * than 8 seconds in total.
     */
    private static final int TIMEOUT_MS = 8000;

    private final String method;
    private final String url;
    private final String message;
    private final HttpCallback callback;

    /**
     * message is the request body; null sends none.
     */
    public HttpClient(String method, String url, String message, HttpCallback callback) {
        this.method = method;
        this.url = url;
        this.message = message;
        this.callback = callback;
    }

    public void send() {
        // Every call starts a new thread, so calling send twice sends the request twice.
        new Thread(this::sendSync, "HttpClient").start();
    }

    private void sendSync() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            if (message != null) {
                byte[] body = message.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // The length is counted in UTF-8 bytes, not characters: "héllo" is 5 characters
                // but 6 bytes, and a wrong count would make the write fail.
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // This call finishes sending the request and waits for the status line. Any status but
            // 200, even 201 or 204, is reported as an error without reading the body.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                callback.onHttpError("Non-200 response to " + method + " to URL: " + url + " : " + status);
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies 4096 bytes at a time until read returns -1. The whole body is held in
                // memory before decoding, so a multi-byte character split across two chunks still
                // decodes correctly.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                callback.onHttpComplete(body.toString("UTF-8"));
            }
        } catch (IOException | RuntimeException e) {
            callback.onHttpError("HTTP " + method + " to " + url + " error: " + e.getMessage());
        } finally {
            // Runs on every path, including the early return for a non-200 status, so the
            // connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
