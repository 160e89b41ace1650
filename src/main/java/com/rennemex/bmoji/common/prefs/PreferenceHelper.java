/*
 * Static get and put helpers for String, int, long and boolean values, all kept in one
 * SharedPreferences file named after this class's fully qualified name. Each call looks the file
 * up again from the given Context. Writes use apply(), so they are queued and written
 * asynchronously, not flushed before the method returns.
 */
package com.rennemex.bmoji.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    /**
     * The file name comes from the class name, so moving or renaming the class switches to a new,
     * empty preferences file and earlier values stop being read.
     */
    public static final String PREFS_NAME = PreferenceHelper.class.getName();

    /**
     * String
     */
    public static String getString(Context context, String key, String defaultValue) {
        // Mode 0 is Context.MODE_PRIVATE. defaultValue is returned only when the key is absent. A
        // key holding another type makes SharedPreferences throw ClassCastException.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Int
     */

    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Long
     */

    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Boolean
     */

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        prefs.edit().putBoolean(key, value).apply();
    }


}
