package com.elrelin.coloradaptinglivewallpaper.Activity;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Keeps the generic type HashMap<String, Integer> available for Gson deserialization.
 */
final class LoginActivity$3 extends TypeToken<HashMap<String, Integer>>
{
    final LoginActivity loginActivity;

    LoginActivity$3(LoginActivity activity)
    {
        super();
        loginActivity = activity;
    }
}
