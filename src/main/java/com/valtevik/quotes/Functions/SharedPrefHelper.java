/*
 * A thin wrapper over the private "quotes" preferences file for reading and writing strings.
 * putString saves with apply(), which updates memory at once and writes to disk in the background.
 */
package com.valtevik.quotes.Functions;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefHelper {

    private static final String PREFS_NAME = "quotes";
    private SharedPreferences preferences;

    public SharedPrefHelper(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
