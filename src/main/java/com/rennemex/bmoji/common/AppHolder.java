/*
 * Static holder for the Application instance, set once through setApplication.
 */
package com.rennemex.bmoji.common;

import android.app.Application;

public class AppHolder {

    public static Application application;

    public static void setApplication(Application application) {
        AppHolder.application = application;
    }
}
