package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the crash reporter's kit (Crashlytics): it keeps the user id that crash reports
 * would carry; nothing is reported.
 */
public class Crashlytics extends Kit {
    private static String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
