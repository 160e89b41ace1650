package com.google.firebase.iid;

/**
 * Stand-in for the push service's instance id: with no service there is no token, getToken() returns null.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The push token. */
    public String getToken() {
        return null;
    }
}
