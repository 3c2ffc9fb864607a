/*
 * Checks the static AppUtils helpers that other code reads its state through: typed preference
 * getters with defaults, and JSON parsing with parseJson and the Gson-based fromJson. Preferences
 * are bound to the application with initPrefs before any of them is read or written.
 */
package com.elrelin.coloradaptinglivewallpaper.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrelin.coloradaptinglivewallpaper.Model.FilterItemElement;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The preference and JSON rules that the login, sync and chat code read their state by. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void preferencesReadMissingKeysAsDefaultsAndNullOrClearRemoves() {
        AppUtils.initPrefs(RuntimeEnvironment.getApplication());
        // LoginActivity takes -1 as "no app version stored" and null as "no registration id".
        assertEquals(-1, AppUtils.getSharedInt("appVersion"));
        assertNull(AppUtils.getSharedPrefString("gcmRegId"));
        // When the key is missing, getSharedPrefBooleanOr returns the default it is handed.
        assertTrue(AppUtils.getSharedPrefBooleanOr("blurry", true));

        AppUtils.putSharedString("countryExpiry", "2024-01-01 10:00:00");
        AppUtils.putSharedBoolean("AutoLogin", true);
        AppUtils.putSharedInt("appVersion", 3);
        assertEquals(3, AppUtils.getSharedInt("appVersion"));
        // CallPagerFragment ends the country lock by storing null.
        AppUtils.putSharedString("countryExpiry", null);
        assertFalse(AppUtils.hasSharedPref("countryExpiry"));
        // Storing null for a boolean removes the key as well, so the default false comes back
        // instead of the earlier true.
        AppUtils.putSharedBoolean("AutoLogin", null);
        assertFalse(AppUtils.getSharedPrefBooleanOr("AutoLogin", false));
        // Signing in with another e-mail clears everything.
        AppUtils.clearPrefs();
        // After clearPrefs the int reads as -1, the same as a key that was never stored.
        assertEquals(-1, AppUtils.getSharedInt("appVersion"));
    }

    @Test
    public void jsonParsesObjectsAndGivesNullForAnythingElse() {
        // XmppManager drops a chat body that parseJson returns null for.
        assertEquals(5, AppUtils.parseJson("{\"msg_type\":5}").optInt("msg_type"));
        // Plain text, a JSON array and null all give null rather than an exception; only a JSON
        // object parses.
        assertNull(AppUtils.parseJson("plain text"));
        assertNull(AppUtils.parseJson("[1]"));
        assertNull(AppUtils.parseJson(null));

        // fromJson takes a reflected Type from an anonymous TypeToken subclass, so the list's
        // element type survives erasure.
        ArrayList<FilterItemElement> items = AppUtils.fromJson("[{\"itemId\":\"e1\",\"title\":\"Smile\"}]",
                new TypeToken<ArrayList<FilterItemElement>>() { }.getType());
        assertEquals("e1", items.get(0).getItemId());
        assertEquals("Smile", items.get(0).getTitle());
    }
}
