/*
 * Exposes the app's server endpoints as static calls that take a ResponseHandler and return
 * immediately, with results arriving asynchronously through the handler. Most calls pass a
 * relative path, often built from AppConfig.userName, to ApiRequests' get, post, put or delete
 * helpers. A few build their own AsyncHttpClient instead: the client-credentials token request,
 * current user, report upload, token refresh and translation. Each of these sets its own
 * authorization header, timeouts and connection limit. Each also stores the final URL in
 * responseHandler.url and, on the STAGING flavor, installs a socket factory from ApiRequests
 * before sending.
 */
package com.elrelin.coloradaptinglivewallpaper.network;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyStore;

import org.apache.commons.codec.binary.Base64;

public class ApiClient {
    /**
     * Declared volatile so the double-checked null test in getInstance sees a fully constructed
     * instance.
     */
    private static volatile ApiClient sInstance;
    /**
     * Read once from the "translateUrl" system property when the class loads, falling back to the
     * Google Translate v2 endpoint. Being public and mutable, it can be reassigned before
     * translateText runs.
     */
    public static String translateUrl = System.getProperty("translateUrl", "https://www.googleapis.com/language/translate/v2");
    
    /**
     * If the constructor throws, the exception is printed and null is returned. The field stays
     * null, so the next call tries again.
     */
    public static synchronized ApiClient getInstance() {
        if (sInstance == null) {
            synchronized (ApiClient.class) {
                if (sInstance == null) {
                    try {
                        sInstance = new ApiClient();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return sInstance;
    }
    
    /**
     * Sends a form POST with grant_type=client_credentials straight to AppConfig.tokenUrl with
     * Basic authentication, bypassing ApiRequests.buildUrl.
     */
    public static void requestClientToken(ResponseHandler responseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The string is turned into bytes with the platform default charset. encodeBase64 of a
        // byte array yields one unchunked line, as the header value requires.
        byte[] buff = Base64.encodeBase64("CLIENT_ID:CLIENT_SECRET".getBytes());
        final String base64str = new String(buff);
        
        client.addHeader("Authorization", "Basic " + base64str);
        RequestParams params = new RequestParams();
        params.put("grant_type", "client_credentials");
        // The URL is recorded on the handler before the request is issued, so it is already set
        // when any asynchronous callback runs.
        responseHandler.url = AppConfig.tokenUrl;
        // Values are in milliseconds: 10 s to connect, 30 s for the response, and at most 2
        // connections.
        client.setConnectTimeout(10000);
        client.setResponseTimeout(30000);
        client.setMaxConnections(2);
        // load(null, null) creates an empty key store for the ApiRequests socket factory. If any
        // step throws, the trace is printed and the request still goes out with the client's
        // default factory.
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
        client.post(AppConfig.tokenUrl, params, responseHandler);
    }
    
    public static void getTokenInfo(ResponseHandler responseHandler) {
        ApiRequests.getRequest("token/info", null, responseHandler);
    }
    
    public static void registerUser(RequestParams params, ResponseHandler responseHandler) {
        ApiRequests.postRequest("user", params, responseHandler);
    }
    
    public static void checkAuth(RequestParams params, ResponseHandler responseHandler) {
        ApiRequests.postRequest("auth/check", params, responseHandler);
    }
    
    public static void getCountryFilter(RequestParams params, ResponseHandler responseHandler) {
        ApiRequests.getRequest("country/filter", params, responseHandler);
    }
    
    /**
     * Uses its own client so it can send "bearer " plus AppConfig.accountName. When that value is
     * null, no Authorization header is sent at all. For userName "u1", the URL is
     * buildUrl("user/u1").
     */
    public static void getCurrentUser(ResponseHandler responseHandler) {
        String url = "user/" + AppConfig.userName;
        AsyncHttpClient client = new AsyncHttpClient();
        String accessToken = AppConfig.accountName;
        if (accessToken != null) {
            client.addHeader("Authorization", "bearer " + accessToken);
        }
        String serverFilterUrl = ApiRequests.buildUrl(url);
        responseHandler.url = serverFilterUrl;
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
        client.get(serverFilterUrl, responseHandler);
    }
    
    /**
     * Path pieces throughout this class are concatenated as-is, so userName and ids must already
     * be valid single path segments.
     */
    public static void getUser(String userName, ResponseHandler responseHandler) {
        String url = "user/" + userName;
        ApiRequests.getRequest(url, null, responseHandler);
    }
    
    
    public static void sendReport(String itemId, RequestParams params, ResponseHandler responseHandler,
                                  InputStream inputStream) {
        String url = "user/" + AppConfig.userName + "/report/" + itemId;
        if (inputStream != null) {
            params.put("captureImage", inputStream, "reportImage.jpg", "image/*");
        }
        
        AsyncHttpClient client = new AsyncHttpClient();
        String accessToken = AppConfig.accountName;
        if (accessToken != null) {
            client.addHeader("Authorization", "bearer " + accessToken);
        }
        
        String serverFilterUrl = ApiRequests.buildUrl(url);
        responseHandler.url = serverFilterUrl;
        // Integer.parseInt with radix 10 yields 10000 and 30000, which are the same limits the
        // other hand-built clients use.
        client.setConnectTimeout(Integer.parseInt("10000", 10));
        client.setResponseTimeout(Integer.parseInt("30000", 10));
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
        client.post(serverFilterUrl, params, responseHandler);
    }

    public static void updateUser(RequestParams params, ResponseHandler responseHandler) {
        ApiRequests.putRequest("user/" + AppConfig.userName, params, responseHandler);
    }

    public static void leaveMember(ResponseHandler responseHandler) {
        ApiRequests.deleteRequest("user/" + AppConfig.userName, responseHandler);
    }
    
    public static void updateProfile(RequestParams params, ResponseHandler responseHandler) {
        ApiRequests.postRequest("user/" + AppConfig.userName + "/profile", params, responseHandler);
    }
    
    public static void registerDevice(String userName, RequestParams params, ResponseHandler responseHandler) {
        ApiRequests.postRequest("user/" + userName + "/device", params, responseHandler);
    }

    /**
     * updateToken sends PUT to user/<name>/token, getToken sends GET to it, and refreshToken sends
     * POST to it, so the HTTP verb alone tells the server which operation is meant.
     */
    public static void updateToken(RequestParams params, ResponseHandler responseHandler) {
        ApiRequests.putRequest("user/" + AppConfig.userName + "/token" , params , responseHandler);
    }

    /**
     * Differs from the other hand-built clients by allowing 60 s for both connect and response and
     * up to 6 connections.
     */
    public static void refreshToken(RequestParams params, ResponseHandler responseHandler) {
        String url = "user/" + AppConfig.userName + "/token";

        AsyncHttpClient client = new AsyncHttpClient();
        String accessToken = AppConfig.accountName;

        if (accessToken != null) {
            client.addHeader("Authorization", "bearer " + accessToken);
        }

        String serverFilterUrl = ApiRequests.buildUrl(url);
        responseHandler.url = serverFilterUrl;
        client.setConnectTimeout(Integer.parseInt("60000", 10));
        client.setResponseTimeout(Integer.parseInt("60000", 10));
        client.setMaxConnections(6);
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
        client.post(serverFilterUrl, params, responseHandler);
    }
    public static void getToken(ResponseHandler responseHandler) {
        ApiRequests.getRequest("user/" + AppConfig.userName + "/token" , null , responseHandler);
    }

    /**
     * reg_id becomes the final path segment after token/last/ without any encoding.
     */
    public static void getLastToken(String reg_id, ResponseHandler responseHandler) {
        ApiRequests.getRequest("user/" + AppConfig.userName + "/token/last/" + reg_id , null , responseHandler);
    }

    public static void updateFriend(String friendId , RequestParams params , ResponseHandler responseHandler){
        ApiRequests.putRequest("user/" + AppConfig.userName + "/friend/" + friendId , params , responseHandler);
    }

    public static void syncFriend(String friendId ,  ResponseHandler responseHandler){
        // The POST carries no parameters, so the friend id in the path is the only input.
        ApiRequests.postRequest("user/" + AppConfig.userName + "/friend/" + friendId + "/sync" , null , responseHandler);
    }

    public static void syncData( ResponseHandler responseHandler){
        ApiRequests.getRequest("user/" + AppConfig.userName + "/dataSync" , null, responseHandler);
    }

    public static void sendFriendRequest(String phone, ResponseHandler responseHandler) {
        ApiRequests.postRequest("user/" + AppConfig.userName + "/friend/" + phone + "/request", null, responseHandler);
    }

    public static void respondFriendRequest(String phone , RequestParams params , ResponseHandler responseHandler){
        ApiRequests.postRequest("user/" + AppConfig.userName + "/friend/" + phone + "/response" ,params ,responseHandler);
    }

    public static void updateFriendAlarm(String friendId , RequestParams params , ResponseHandler responseHandler){
        ApiRequests.putRequest("user/" + AppConfig.userName +  "/friend/" + friendId + "/alarm" , params , responseHandler);
    }

    /**
     * Despite the name, this issues a GET on the user's friend collection and passes params to
     * ApiRequests.getRequest.
     */
    public static void addFriend(RequestParams params , ResponseHandler responseHandler){
        ApiRequests.getRequest("user/" + AppConfig.userName + "/friend" , params , responseHandler);

    }

    public static void getBeCutoutFriends(ResponseHandler responseHandler){
        ApiRequests.getRequest("user/"  + AppConfig.userName + "/friend/beCutout" , null ,responseHandler);

    }

    public static void getFriendLikeCount(ResponseHandler responseHandler){
        // This path ends with a slash, so the server sees .../likeIt/friend/count/ rather than
        // .../count.
        ApiRequests.getRequest("user/"  + AppConfig.userName + "/likeIt/friend/count/" , null ,responseHandler);
    }

    public static void getFriendUserInfo(ResponseHandler responseHandler){
        ApiRequests.getRequest("user/" + AppConfig.userName + "/friend/userInfo" , null ,responseHandler);

    }

    public static void getFriendsSync(ResponseHandler responseHandler){
        ApiRequests.getRequest("user/" + AppConfig.userName + "/friend/sync" , null, responseHandler);
    }

    public static void likeItem(String item_id , ResponseHandler responseHandler){
        ApiRequests.postRequest("user/" + AppConfig.userName + "/likeIt/" + item_id , null, responseHandler);
    }

    public static void getUserDevices(String userName, ResponseHandler responseHandler){
        ApiRequests.getRequest("user/" + userName + "/device" , null , responseHandler);
    }

    public static void getProfileImage(String userName, ResponseHandler responseHandler) {
        ApiRequests.getRequest("user/" + userName + "/profile/image", null, responseHandler);
    }

    public static void getItemImage(String itemId, String userName, ResponseHandler responseHandler) {
        ApiRequests.getRequest("item/" + itemId + "/" + userName + "/image", null, responseHandler);
    }
    
    public static void postAppUseHistory(RequestParams params, ResponseHandler responseHandler) {
        ApiRequests.postRequest("appUseHistory", params, responseHandler);
    }
    
    public static void forgotPassword(RequestParams params, ResponseHandler responseHandler) {
        ApiRequests.postRequest("auth/forgotPassword", params, responseHandler);
    }
    
    public static void requestRoomMatching(RequestParams params, ResponseHandler responseHandler) {
        ApiRequests.postRequest("room/matching", params, responseHandler);
    }
    
    public static void activateItem(String itemId, ResponseHandler responseHandler) {
        ApiRequests.getRequest("item/" + itemId + "/active", null, responseHandler);
    }
    
    /**
     * Only the text is URL-encoded as UTF-8, so "hi there" becomes "hi+there". targetLanguage is
     * inserted raw after "&target=". Because the whole body is in one try block, any failure in
     * encoding or in the STAGING key store setup is printed and no request is sent at all, unlike
     * the other methods, which still send after a key store failure.
     */
    public static void translateText(String text, String targetLanguage, ResponseHandler responseHandler) {
        
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            
            String q = URLEncoder.encode(text, "UTF-8");
            
            String targetQuery = "&target=" + targetLanguage;
            
            // With target "en" and text "hi", the URL is translateUrl, then the key parameter,
            // then "&target=en&q=hi".
            String url = translateUrl + "?key=YOUR_API_KEY" + targetQuery + "&q=" + q;
            responseHandler.url = url;
            
            client.setConnectTimeout(Integer.parseInt("10000", 10));
            client.setResponseTimeout(Integer.parseInt("30000", 10));
            client.setMaxConnections(2);
            if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                
                ApiRequests.TrustAllSocketFactory sf = new ApiRequests.TrustAllSocketFactory(trustStore);
                sf.setHostnameVerifier(ApiRequests.TrustAllSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                client.setSSLSocketFactory(sf);
            }
            // Params are null because the whole query is already in the URL.
            client.get(url, null, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void getServer(ResponseHandler responseHandler) {
        ApiRequests.getRequest("server", null, responseHandler);
    }
}
