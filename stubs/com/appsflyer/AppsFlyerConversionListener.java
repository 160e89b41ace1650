package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the attribution library's (AppsFlyer) conversion listener.
 */
public interface AppsFlyerConversionListener {
    void onInstallConversionFailure(String errorMessage);

    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onAttributionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);
}
