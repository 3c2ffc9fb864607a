/*
 * Stand-in for Firebase's FirebaseInstanceId (firebase-iid is not served here, and there is no
 * Firebase server). getToken() gives this install's token: a random UUID made on first use and
 * kept in the app's SharedPreferences, so it stays the same until the app's data is cleared.
 * getInstance() takes no Context, so the app is found through ActivityThread.currentApplication().
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS_NAME = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(currentApplication());
    }

    /**
     * Firebase's getToken can return null until a token arrives. This one always gives a token at
     * once and makes no network call.
     */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application to keep the instance id in", e);
        }
    }
}
