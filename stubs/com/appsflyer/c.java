package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the attribution library's (AppsFlyer) conversion listener, with the letter names
 * its callers use: a(String) conversion data failed, a(Map) conversion data, b(String) attribution
 * failed, b(Map) app-open attribution.
 */
public interface c {
    void a(String error);

    void a(Map<String, String> conversionData);

    void b(String error);

    void b(Map<String, String> attributionData);
}
