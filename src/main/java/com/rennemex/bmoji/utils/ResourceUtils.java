/*
 * Resolves resource IDs by type and name through Resources.getIdentifier and caches the results by
 * package, type and name; it also fetches strings from the application context.
 */
package com.rennemex.bmoji.utils;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.rennemex.bmoji.BMojiApp;

public class ResourceUtils {

    private final static LruCache<String, Integer> resIdCache
            = new LruCache<String, Integer>(1500);

    public static int getResourceId(final Context context, final String type, final String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }

        final String packageName = context.getPackageName();
        final String key = packageName + type + name;
        Integer id = resIdCache.get(key);
        if (id == null) {
            // A failed lookup returns 0, and that 0 is cached too, so a repeated miss skips
            // getIdentifier.
            id = context.getResources().getIdentifier(name, type, packageName);
            resIdCache.put(key, id);
        }
        return id;
    }

    public static String getString(int resId) {
        return BMojiApp.getInstance().getString(resId);
    }

}
