/*
 * Checks AppPreferences as the store of the login session. isLogged turns true once the account
 * keys are written, and a second instance sees the same values. logout clears the token and
 * account keys but keeps the push id, the device language, the length unit and the start-screen
 * flag.
 */
package com.mitetro.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A session is a stored TOKEN; logging out ends it and keeps what belongs to the device. */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void aStoredTokenIsASessionAndLogoutEndsIt() {
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        // On a fresh install the keys are absent: getString gives null and getBoolean gives false.
        assertFalse(preferences.isLogged());
        assertNull(preferences.getString("TOKEN"));
        assertFalse(preferences.getBoolean("dont_show_start_screen"));

        preferences.setString("TOKEN", "access");
        preferences.setString("TOKEN_REFRESH", "refresh");
        preferences.setString("EXPIRATION", "01/01/2030 00:00:00");
        preferences.setString("ACCOUNT_ID", "u1");
        preferences.setString("ACCOUNT_EMAIL", "ana@example.com");
        preferences.setBoolean("ACCOUNT_ACTIVATED", true);
        preferences.setString("registration_id", "push-id");
        preferences.setString("deviceLastLanguage", "es");
        preferences.setString("unity_length", "meters");
        preferences.setBoolean("dont_show_start_screen", true);
        // Every key is written before this check, so the asserts after logout can show which keys
        // it removes and which survive.
        assertTrue(preferences.isLogged());

        // A new instance reads the same file, as every screen makes its own.
        preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        assertTrue(preferences.isLogged());
        preferences.logout();

        assertFalse(preferences.isLogged());
        // StartScreen tests for a session with getString("TOKEN") == null.
        assertNull(preferences.getString("TOKEN"));
        // Each account key reads back as unset after logout, and ACCOUNT_ACTIVATED falls back to
        // false.
        assertNull(preferences.getString("TOKEN_REFRESH"));
        assertNull(preferences.getString("EXPIRATION"));
        assertNull(preferences.getString("ACCOUNT_ID"));
        assertNull(preferences.getString("ACCOUNT_EMAIL"));
        assertFalse(preferences.getBoolean("ACCOUNT_ACTIVATED"));
        // Device-level keys survive logout unchanged.
        assertEquals("push-id", preferences.getString("registration_id"));
        assertEquals("es", preferences.getString("deviceLastLanguage"));
        assertEquals("meters", preferences.getString("unity_length"));
        assertTrue(preferences.getBoolean("dont_show_start_screen"));
    }
}
