/*
 * A small working replacement of the Android support library class NotificationManagerCompat,
 * written from the callers in this project; it hands on to the framework's NotificationManager.
 */
package android.support.v4.app;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * This calls the API 24 framework method on every version; the support library also answers on
     * older ones.
     */
    public boolean areNotificationsEnabled() {
        return manager.areNotificationsEnabled();
    }
}
