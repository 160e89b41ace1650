package com.sensetime.stmobile.utils;

import android.content.Context;

/**
 * Stand-in of the licensed native face SDK's licence check. No licence is shipped and none is
 * made, so it always refuses.
 */
public class STLicenseUtils {

    public static boolean checkLicense(Context context) {
        return false;
    }
}
