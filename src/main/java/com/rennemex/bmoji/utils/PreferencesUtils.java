/*
 * Reads and writes boolean, int and long values in one private SharedPreferences file. The file is
 * fetched lazily from the application instance the first time any accessor runs.
 */
package com.rennemex.bmoji.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.rennemex.bmoji.BMojiApp;

public class PreferencesUtils {

    private static SharedPreferences prefs;

    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            // Opened on first use rather than at class load, so BMojiApp.getInstance() must
            // already return the application when any method here is first called.
            prefs = BMojiApp.getInstance().getSharedPreferences("hahamoji", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * The Boolean is unboxed for putBoolean, so a null value throws NullPointerException.
     */
    public static void putBoolean(final String key, final Boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static Boolean getBoolean(final String key, final Boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public static void remove(final String key) {
        getPrefs().edit().remove(key).apply();
    }

    public static void putInt(final String key, final int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public static int getInt(final String key, final int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public static void putLong(final String key, final long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public static long getLong(final String key, final long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

}
