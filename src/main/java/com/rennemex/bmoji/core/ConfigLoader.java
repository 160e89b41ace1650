package com.rennemex.bmoji.core;

import android.content.Context;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.common.prefs.PreferenceHelper;

/**
 * Start-up configuration step: stores the settings that ship with the app (the keyboard hand-off
 * switch) and raises the agree-dialog flag again while its show count lasts.
 */
public class ConfigLoader {
    private static final ConfigLoader INSTANCE = new ConfigLoader();

    public static ConfigLoader getInstance() {
        return INSTANCE;
    }

    public void load() {
        Context context = BMojiApp.getInstance();
        // The stored switch is overwritten from the resource on every load, so a value written
        // elsewhere lasts only until the next start.
        PreferenceHelper.putBoolean(context, "key_facemoji_access_hahamoji_switch",
                context.getResources().getBoolean(R.bool.facemoji_access_hahamoji_switch));
        // A missing count reads as 3; this method never lowers it.
        if (PreferenceHelper.getInt(context, "key_count_agree_access_dialog_show", 3) > 0) {
            PreferenceHelper.putBoolean(context, "key_is_agree_access_dialog_show", true);
        }
    }
}
