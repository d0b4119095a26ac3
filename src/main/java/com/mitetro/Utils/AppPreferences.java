package com.mitetro.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The app's key/value settings, kept in one SharedPreferences file. Strings are read back as null
 * when absent, booleans and ints as false and 0.
 */
public class AppPreferences {

    private static final String PREFERENCES_NAME = "AppPreferences";

    private SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key was never set.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * A session exists while a TOKEN is stored.
     */
    public boolean isLogged() {
        return getString("TOKEN") != null;
    }

    /**
     * Ends the session: drops the tokens, their expiration and every ACCOUNT_* key. Device-level
     * keys (registration id, language, onboarding flags, units, filters) are kept.
     */
    public void logout() {
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("TOKEN");
        keys.add("TOKEN_REFRESH");
        keys.add("EXPIRATION");
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith("ACCOUNT_"))
                keys.add(key);
        }

        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }
}
