/*
 * Subclassing TypeToken fixes the HashMap<String, String> type argument in the class signature.
 * Gson can read it back from there at run time despite erasure.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Keeps the generic type HashMap<String, String> available for Gson deserialization.
 */
final class ReportUserListTypeToken extends TypeToken<HashMap<String, String>>
{
    final LoginActivity loginActivity;

    ReportUserListTypeToken(LoginActivity activity)
    {
        super();
        loginActivity = activity;
    }
}
