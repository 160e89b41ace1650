package com.appsflyer;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the attribution library (AppsFlyer) with the letter names its callers use: c() the
 * instance, b(boolean)/a(boolean) two switches, a(Application, devKey) start, a(String) the user
 * id, a(Context, c) the conversion listener. There is no attribution service, so no conversion
 * data ever arrives and the listener is only kept.
 */
public class e {
    private static final e INSTANCE = new e();
    private String devKey;
    private String userId;
    private c listener;

    public static e c() {
        return INSTANCE;
    }

    public void b(boolean enabled) {
    }

    public void a(boolean enabled) {
    }

    public void a(Application app, String key) {
        devKey = key;
    }

    public void a(String customerUserId) {
        userId = customerUserId;
    }

    public void a(Context context, c conversionListener) {
        listener = conversionListener;
    }
}
