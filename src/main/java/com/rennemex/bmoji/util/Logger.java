package com.rennemex.bmoji.util;

import android.util.Log;

/**
 * Static logging on android.util.Log; the forms without a tag log under TAG.
 */
public class Logger {
    private static final String TAG = "BMoji";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }
}
