/*
 * A small working replacement of the Android support library class ActivityCompat, written from
 * the callers in this project; it hands on to the framework's runtime permission calls.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * Unlike the support library, which answers with its own permission check below API 23, this
     * always calls the API 23 framework method.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
