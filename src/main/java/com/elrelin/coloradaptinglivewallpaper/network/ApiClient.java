package com.elrelin.coloradaptinglivewallpaper.network;

import com.b.a.a.g;
import com.b.a.a.o;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;

import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyStore;

import org.apache.commons.codec.binary.Base64;

public class ApiClient {
    private static volatile ApiClient sInstance;
    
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
    
    public static void requestClientToken(ResponseHandler responseHandler) {
        com.b.a.a.a_2 client = new com.b.a.a.a_2();
        byte[] buff = Base64.encodeBase64("CLIENT_ID:CLIENT_SECRET".getBytes());
        final String base64str = new String(buff);
        
        client.a("Authorization", "Basic " + base64str);
        o params = new o();
        params.a("grant_type", "client_credentials");
        responseHandler.url = AppConfig.tokenUrl;
        client.a(10000);
        client.b(30000);
        client.c(2);
        if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                
                ApiClient2.TrustAllSocketFactory sf = new ApiClient2.TrustAllSocketFactory(trustStore);
                sf.a(ApiClient2.TrustAllSocketFactory.HOSTNAME_VERIFIER);
                client.a(sf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        client.b(AppConfig.tokenUrl, params, responseHandler);
    }
    
    public static void getTokenInfo(ResponseHandler responseHandler) {
        ApiClient2.getRequest("token/info", null, responseHandler);
    }
    
    public static void registerUser(o params, ResponseHandler responseHandler) {
        ApiClient2.postRequest("user", params, responseHandler);
    }
    
    public static void checkAuth(o params, ResponseHandler responseHandler) {
        ApiClient2.postRequest("auth/check", params, responseHandler);
    }
    
    public static void getCountryFilter(o params, ResponseHandler responseHandler) {
        ApiClient2.getRequest("country/filter", params, responseHandler);
    }
    
    public static void getCurrentUser(ResponseHandler responseHandler) {
        String url = "user/" + AppConfig.userName;
        com.b.a.a.a_2 client = new com.b.a.a.a_2();
        String accessToken = AppConfig.accessToken;
        if (accessToken != null) {
            client.a("Authorization", "bearer " + accessToken);
        }
        String serverFilterUrl = ApiClient2.buildUrl(url);
        responseHandler.url = serverFilterUrl;
        client.a(10000);
        client.b(30000);
        client.c(2);
        if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                ApiClient2.TrustAllSocketFactory sf = new ApiClient2.TrustAllSocketFactory(trustStore);
                sf.a(ApiClient2.TrustAllSocketFactory.HOSTNAME_VERIFIER);
                client.a(sf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // GET 요청을 직접 만들어 클라이언트로 보낸다
        g request = new g(com.b.a.a.a_2.a(client.d, serverFilterUrl, null));
        client.a(client.b_4, client.c, request, responseHandler);
    }
    
    public static void getUser(String userName, ResponseHandler responseHandler) {
        String url = "user/" + userName;
        ApiClient2.getRequest(url, null, responseHandler);
    }
    
    
    public static void sendReport(String itemId, o params, ResponseHandler responseHandler,
                                  InputStream inputStream) {
        String url = "user/" + AppConfig.userName + "/report/" + itemId;
        if (inputStream != null) {
            params.a("captureImage", inputStream, "reportImage.jpg", "image/*");
        }
        
        com.b.a.a.a_2 client = new com.b.a.a.a_2();
        String accessToken = AppConfig.accessToken;
        params.a();
        if (accessToken != null) {
            client.a("Authorization", "bearer " + accessToken);
        }
        
        String serverFilterUrl = ApiClient2.buildUrl(url);
        responseHandler.url = serverFilterUrl;
        params.a();
        client.a(Integer.parseInt("10000", 10));
        client.b(Integer.parseInt("30000", 10));
        client.c(2);
        if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                
                ApiClient2.TrustAllSocketFactory sf = new ApiClient2.TrustAllSocketFactory(trustStore);
                sf.a(ApiClient2.TrustAllSocketFactory.HOSTNAME_VERIFIER);
                client.a(sf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        client.b(serverFilterUrl, params, responseHandler);
    }

    public static void updateUser(o params, ResponseHandler responseHandler) {
        ApiClient2.putRequest("user/" + AppConfig.userName, params, responseHandler);
    }
    
    public static void updateProfile(o params, ResponseHandler responseHandler) {
        ApiClient2.postRequest("user/" + AppConfig.userName + "/profile", params, responseHandler);
    }
    
    public static void registerDevice(String userName, o params, ResponseHandler responseHandler) {
        ApiClient2.postRequest("user/" + userName + "/device", params, responseHandler);
    }

    public static void updateToken(o params, ResponseHandler responseHandler) {
        ApiClient2.putRequest("user/" + AppConfig.userName + "/token" , params , responseHandler);
    }

    public static void refreshToken(o params, ResponseHandler responseHandler) {
        String url = "user/" + AppConfig.userName + "/token";

        com.b.a.a.a_2 client = new com.b.a.a.a_2();
        String accessToken = AppConfig.accessToken;

        if (accessToken != null) {
            client.a("Authorization", "bearer " + accessToken);
        }

        String serverFilterUrl = ApiClient2.buildUrl(url);
        responseHandler.url = serverFilterUrl;
        client.a(Integer.parseInt("60000", 10));
        client.b(Integer.parseInt("60000", 10));
        client.c(6);
        if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                ApiClient2.TrustAllSocketFactory sf = new ApiClient2.TrustAllSocketFactory(trustStore);
                sf.a(ApiClient2.TrustAllSocketFactory.HOSTNAME_VERIFIER);
                client.a(sf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        client.b(serverFilterUrl, params, responseHandler);
    }
    public static void getToken(ResponseHandler responseHandler) {
        ApiClient2.getRequest("user/" + AppConfig.userName + "/token" , null , responseHandler);
    }

    public static void getLastToken(String reg_id, ResponseHandler responseHandler) {
        ApiClient2.getRequest("user/" + AppConfig.userName + "/token/last/" + reg_id , null , responseHandler);
    }

    public static void updateFriend(String friendId , o params , ResponseHandler responseHandler){
        ApiClient2.putRequest("user/" + AppConfig.userName + "/friend/" + friendId , params , responseHandler);
    }

    public static void syncFriend(String friendId ,  ResponseHandler responseHandler){
        ApiClient2.postRequest("user/" + AppConfig.userName + "/friend/" + friendId + "/sync" , null , responseHandler);
    }

    public static void syncData( ResponseHandler responseHandler){
        ApiClient2.getRequest("user/" + AppConfig.userName + "/dataSync" , null, responseHandler);
    }

    public static void sendFriendRequest(String phone, ResponseHandler responseHandler) {
        ApiClient2.postRequest("user/" + AppConfig.userName + "/friend/" + phone + "/request", null, responseHandler);
    }

    public static void respondFriendRequest(String phone , o params , ResponseHandler responseHandler){
        ApiClient2.postRequest("user/" + AppConfig.userName + "/friend/" + phone + "/response" ,params ,responseHandler);
    }

    public static void updateFriendAlarm(String friendId , o params , ResponseHandler responseHandler){
        ApiClient2.putRequest("user/" + AppConfig.userName +  "/friend/" + friendId + "/alarm" , params , responseHandler);
    }

    public static void addFriend(o params , ResponseHandler responseHandler){
        ApiClient2.getRequest("user/" + AppConfig.userName + "/friend" , params , responseHandler);

    }

    public static void getBeCutoutFriends(ResponseHandler responseHandler){
        ApiClient2.getRequest("user/"  + AppConfig.userName + "/friend/beCutout" , null ,responseHandler);

    }

    public static void getFriendLikeCount(ResponseHandler responseHandler){
        ApiClient2.getRequest("user/"  + AppConfig.userName + "/likeIt/friend/count/" , null ,responseHandler);
    }

    public static void getFriendUserInfo(ResponseHandler responseHandler){
        ApiClient2.getRequest("user/" + AppConfig.userName + "/friend/userInfo" , null ,responseHandler);

    }

    public static void getFriendsSync(ResponseHandler responseHandler){
        ApiClient2.getRequest("user/" + AppConfig.userName + "/friend/sync" , null, responseHandler);
    }

    public static void likeItem(String item_id , ResponseHandler responseHandler){
        ApiClient2.postRequest("user/" + AppConfig.userName + "/likeIt/" + item_id , null, responseHandler);
    }

    public static void getUserDevices(String userName, ResponseHandler responseHandler){
        ApiClient2.getRequest("user/" + userName + "/device" , null , responseHandler);
    }

    public static void getProfileImage(String userName, ResponseHandler responseHandler) {
        ApiClient2.getRequest("user/" + userName + "/profile/image", null, responseHandler);
    }

    public static void getItemImage(String itemId, String userName, ResponseHandler responseHandler) {
        ApiClient2.getRequest("item/" + itemId + "/" + userName + "/image", null, responseHandler);
    }
    
    public static void postAppUseHistory(o params, ResponseHandler responseHandler) {
        ApiClient2.postRequest("appUseHistory", params, responseHandler);
    }
    
    public static void forgotPassword(o params, ResponseHandler responseHandler) {
        ApiClient2.postRequest("/auth/forgotPassword", params, responseHandler);
    }
    
    public static void requestRoomMatching(o params, ResponseHandler responseHandler) {
        ApiClient2.postRequest("room/matching", params, responseHandler);
    }
    
    public static void activateItem(String itemId, ResponseHandler responseHandler) {
        ApiClient2.getRequest("item/" + itemId + "/active", null, responseHandler);
    }
    
    public static void translateText(String text, String targetLanguage, ResponseHandler responseHandler) {
        
        try {
            com.b.a.a.a_2 client = new com.b.a.a.a_2();
            
            String q = URLEncoder.encode(text, "UTF-8");
            
            String targetQuery = "&target=" + targetLanguage;
            
            String url = "https://www.googleapis.com/language/translate/v2?key=YOUR_API_KEY" + targetQuery + "&q=" + q;
            responseHandler.url = url;
            
            client.a(Integer.parseInt("10000", 10));
            client.b(Integer.parseInt("30000", 10));
            client.c(2);
            if (AppConfig.currentFlavor == AppConfig.ServerFlavor.STAGING) {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                
                ApiClient2.TrustAllSocketFactory sf = new ApiClient2.TrustAllSocketFactory(trustStore);
                sf.a(ApiClient2.TrustAllSocketFactory.HOSTNAME_VERIFIER);
                client.a(sf);
            }
            client.a(url, null, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void getServer(ResponseHandler responseHandler) {
        ApiClient2.getRequest("server", null, responseHandler);
    }
}
