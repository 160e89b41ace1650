package com.baidu.crabsdk;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the crash reporter CrabSDK: it keeps its settings and the resumed activity that a
 * crash report would name; nothing is reported and no native handler is installed.
 */
public class CrabSDK {
    private static String appKey;
    private static boolean debugMode;
    private static String uid;
    private static String currentActivity;

    public static void init(Context context, String key) {
        appKey = key;
    }

    public static void openNativeCrashHandler() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setUid(String userId) {
        uid = userId;
    }

    public static void onResume(Activity activity) {
        currentActivity = activity.getClass().getName();
    }

    public static void onPause(Activity activity) {
        currentActivity = null;
    }
}
