/*
 * Looks up another app's PackageInfo through the PackageManager with no extra flags. A missing
 * package comes back as null or false rather than as an exception, except in getVersionCode.
 */
package com.rennemex.bmoji.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A NameNotFoundException leaves packageInfo null, so the trace is printed and the method
        // returns false.
        return packageInfo != null;
    }

    public static PackageInfo getPackageInfo(Context context, String pkgname) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(pkgname, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Null when the package is not found; the exception is swallowed without any logging.
        return info;
    }

    /**
     * Dereferences the result of getPackageInfo directly, so the package must be installed.
     */
    public static int getVersionCode(Context context, String pkgname) {
        return getPackageInfo(context, pkgname).versionCode;
    }

}
