package com.google.firebase.messaging;

/**
 * Stand-in for the push service's messaging entry: there is no service to subscribe at, so a topic
 * subscription does nothing.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
    }
}
