package com.rennemex.bmoji.util;

import java.util.Locale;

/**
 * Switches that follow the device language.
 */
public class FeatureFlags {

    public static boolean isChinese() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    public static boolean isJapanese() {
        return "ja".equals(Locale.getDefault().getLanguage());
    }

    /**
     * The share dialog's tips are shown to Japanese users.
     */
    public static boolean isTipsVisible() {
        return isJapanese();
    }
}
