/*
 * Holds the process-wide StatisticSettings plus small reporting state in the private
 * "DasPreferences" SharedPreferences file: last upload time, install referrer, attribution
 * referrer and campaign, and the last UU extra string. setConfig keeps only the first config it is
 * given. The statistic classes then read the public config field directly, and checkConfig lets
 * callers fail early when no config was ever stored.
 */
package com.rennemex.bmoji.common.statistic;

import android.content.Context;

public class ReportSender {

    /**
     * Null until setConfig runs. StatisticEventBuilder and StatisticService read it without any
     * locking.
     */
    public static StatisticSettings config;
    private static boolean initialized = false;

    /**
     * Double-checked under the class lock, so only the first call stores a config and every later
     * call is ignored. If that first call passes null, config stays null for good and checkConfig
     * will always throw.
     */
    public static void setConfig(StatisticSettings config) {
        if (!initialized) {
            synchronized (ReportSender.class) {
                if (!initialized) {
                    initialized = true;
                    ReportSender.config = config;
                }
            }
        }
    }

    /**
     * Throws an unchecked exception with no message. StatisticService calls this before it handles
     * each non-null intent.
     */
    public static void checkConfig() {
        if (config == null) {
            throw new RuntimeException();
        }
    }

    /**
     * Returns 0 until an upload succeeds, so the first gap computed in sendActions is huge and the
     * first check archives the current file.
     */
    public static long getLastUploadTime(Context context) {
        return context.getSharedPreferences("DasPreferences",
                Context.MODE_PRIVATE).getLong("last_upload_time", 0);
    }

    public static void setLastUploadTime(Context context, long time) {
        context.getSharedPreferences("DasPreferences",
                Context.MODE_PRIVATE).edit().putLong("last_upload_time", time)
                .apply();
    }

    /**
     * Default "unknown" is also the value StatisticService stores for an empty referrer extra, so
     * a missing referrer and an empty one read the same.
     */
    public static String getReferrer(Context context) {
        return context.getSharedPreferences("DasPreferences",
                Context.MODE_PRIVATE).getString("Referrer", "unknown");
    }

    public static void setReferrer(Context context, String referrer) {
        context.getSharedPreferences("DasPreferences", Context.MODE_PRIVATE)
                .edit().putString("Referrer", referrer).apply();
    }

    public static String getUuExtra(Context context) {
        return context.getSharedPreferences("DasPreferences",
                Context.MODE_PRIVATE).getString("uu_extra", "");
    }

    /**
     * Written by StatisticService on the SEND_UU_STATISTIC action, before the extra is passed to
     * UuUploader.
     */
    public static void setUuExtra(Context context, String extra) {
        context.getSharedPreferences("DasPreferences", Context.MODE_PRIVATE)
                .edit().putString("uu_extra", extra).apply();
    }

    public static void setAppsflyerReferrer(Context context, String referrer) {
        context.getSharedPreferences("DasPreferences", Context.MODE_PRIVATE)
                .edit().putString("Appsflyer_Referrer", referrer).apply();
    }


    public static String getAppsflyerReferrer(Context context) {
        return context.getSharedPreferences("DasPreferences",
                Context.MODE_PRIVATE).getString("Appsflyer_Referrer", "unknown");
    }

    /**
     * The campaign defaults to "", while the attribution referrer defaults to "unknown".
     */
    public static void setAppsflyerCampaign(Context context, String referrer) {
        context.getSharedPreferences("DasPreferences", Context.MODE_PRIVATE)
                .edit().putString("Appsflyer_Campaign", referrer).apply();
    }


    public static String getAppsflyerCampaign(Context context) {
        return context.getSharedPreferences("DasPreferences",
                Context.MODE_PRIVATE).getString("Appsflyer_Campaign", "");
    }



}
