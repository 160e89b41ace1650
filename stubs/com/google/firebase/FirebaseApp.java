package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for the push service's app object (Firebase): no service is reached; initializeApp
 * makes the one app object.
 */
public class FirebaseApp {
    private static FirebaseApp instance;

    /**
     * Always gives the app object, even with no config; Firebase gives null when its options
     * cannot be loaded.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
