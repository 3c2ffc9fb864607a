/*
 * Subclassing TypeToken fixes HashMap<String, Integer> as the superclass type argument. Gson reads
 * it back at run time to build maps with Integer values.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Keeps the generic type HashMap<String, Integer> available for Gson deserialization.
 */
final class TokenCostTypeToken extends TypeToken<HashMap<String, Integer>>
{
    final LoginActivity loginActivity;

    TokenCostTypeToken(LoginActivity activity)
    {
        super();
        loginActivity = activity;
    }
}
