package com.baidu.crabsdk.util;

import android.util.Log;

/**
 * Reports a string to the log under the tag "CrabSDK".
 */
public final class Reporter {

    public static void report(String content) {
        // Logged at debug level only; nothing else is done with the content.
        Log.d("CrabSDK", content);
    }
}
