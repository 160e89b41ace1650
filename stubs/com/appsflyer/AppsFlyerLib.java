package com.appsflyer;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the attribution library (AppsFlyer): getInstance() the instance, b(boolean) and
 * a(boolean) two switches (letter names as the caller writes them), startTracking(Application,
 * devKey), setCustomerUserId(String), registerConversionListener(Context, listener). There is no
 * attribution service, so no conversion data ever arrives and the listener is only kept.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private String devKey;
    private String userId;
    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void b(boolean enabled) {
    }

    public void a(boolean enabled) {
    }

    /**
     * This only keeps the key, unlike the real library, which starts reporting app sessions here.
     */
    public void startTracking(Application app, String key) {
        devKey = key;
    }

    public void setCustomerUserId(String customerUserId) {
        userId = customerUserId;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener conversionListener) {
        listener = conversionListener;
    }
}
