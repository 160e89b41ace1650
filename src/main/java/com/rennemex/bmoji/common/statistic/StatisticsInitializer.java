/*
 * Starts AppsFlyer attribution tracking with the developer key from the manifest, sets the
 * customer user id from UserIdProvider, and registers a listener for conversion results. For
 * non-organic installs that report a media source, it broadcasts SAVE_APPSFLYER_REFERRER, the
 * action StatisticService handles by storing the source and campaign through ReportSender. Two
 * PreferenceHelper flags note that the install-conversion and app-open-attribution callbacks have
 * arrived.
 */
package com.rennemex.bmoji.common.statistic;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.rennemex.bmoji.common.prefs.PreferenceHelper;
import com.rennemex.bmoji.util.Logger;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.dianxinos.base.id.UserIdProvider;

import java.util.Map;

/**
 * Starts the attribution library only when the manifest meta-data supplies com.appsflyer.dev.key.
 * Without it, or without any meta-data, init returns before any setup.
 */
public class StatisticsInitializer {
    private static final String TAG = StatisticsInitializer.class.getSimpleName();


    /**
     * 初始化统计模块 appsflyer 统计
     */
    public static void init(final Application app) {
        // devKey stays null when the package lookup fails or the meta-data lacks the key, and the
        // empty check below then returns early.
        String devKey = null;
        try {
            ApplicationInfo info = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                devKey = info.metaData.getString("com.appsflyer.dev.key");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.info(TAG, "initAppsFlyer-getApplicationInfo", e);
        }

        if (TextUtils.isEmpty(devKey)) {
            return;
        }
        AppsFlyerLib.getInstance().b(false);

        AppsFlyerLib.getInstance().a(false);

        AppsFlyerLib.getInstance().startTracking(app, devKey);

        AppsFlyerLib.getInstance().setCustomerUserId(UserIdProvider.getUserId(app));

        // Conversion and attribution callbacks
        AppsFlyerLib.getInstance().registerConversionListener(app, new AppsFlyerConversionListener() {

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Logger.info(TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                Logger.info(TAG, "DEEP LINK WORKING");
                // The flag defaults to true and is set false on the first callback with non-null
                // data. Later callbacks find it false and skip the write.
                if (attributionData != null && PreferenceHelper.getBoolean(app, "key_appsflyer_first_open_attribution", true)) {
                    PreferenceHelper.putBoolean(app, "key_appsflyer_first_open_attribution", false);
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Logger.info(TAG, "error onAttributionFailure : " + errorMessage);
            }

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                if (conversionData != null) {
                    // Same pattern as the open-attribution flag: it becomes false on the first
                    // non-null conversion result.
                    if (PreferenceHelper.getBoolean(app, "key_appsflyer_first_install", true)) {
                        PreferenceHelper.putBoolean(app, "key_appsflyer_first_install", false);
                    }
                    try {
                        // Only "Non-organic" installs continue, and a media source is required.
                        // The campaign is optional and is added only when non-empty.
                        if ("Non-organic".equals(conversionData.get("af_status"))) {
                            String af_referrer = conversionData.get("media_source");
                            String af_campaign = conversionData.get("campaign");
                            if (!TextUtils.isEmpty(af_referrer)) {
                                Intent i = new Intent("com.rennemex.bmoji.SAVE_APPSFLYER_REFERRER");
                                i.putExtra("extra_referrer", af_referrer);
                                if (!TextUtils.isEmpty(af_campaign)) {
                                    i.putExtra("extra_campaign", af_campaign);
                                }
                                // This is an implicit broadcast, so it reaches only receivers
                                // registered for this action.
                                app.sendBroadcast(i);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while reading the conversion map is logged here and never
                        // rethrown to the library.
                        Logger.info(TAG, "AppsFlyerLib-registerConversionListener", e);
                    }

                }
            }
        });
    }
}
