package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the crash reporter's native-crash kit: no native handler is installed.
 */
public class CrashlyticsNdk extends Kit {
}
