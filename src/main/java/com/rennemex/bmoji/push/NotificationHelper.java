/*
 * Builds and posts the push notification as a custom RemoteViews layout with an icon, title,
 * optional message and a button label. Tapping it starts LauncherService with the target, action
 * and action data. Nothing is posted when the target id has no class in LauncherTargets.
 */
package com.rennemex.bmoji.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.rennemex.bmoji.R;

public class NotificationHelper {

    /**
     * 创建通知
     * @param context
     * @param title
     * @param message
     * @param target
     * @param action
     * @param actionData
     */
    public static void showNotification(Context context, String title, String message, int target, int action, String actionData) {
        Class targetClass = LauncherTargets.getTarget(target);
        if (targetClass != null) {
            // An empty or null message picks the title-only layout with the circle icon; any text
            // picks the two-line layout with the square icon and fills txt_message.
            boolean titleOnly = TextUtils.isEmpty(message);
            int layoutRes = titleOnly ? R.layout.notification_layout : R.layout.notification_layout_two;
            int icon = titleOnly ? R.drawable.notify_icon_circle : R.drawable.notify_icon_square;
            String actionString = context.getString(R.string.notification_check_now);
            Intent intent = new Intent(context, LauncherService.class);
            intent.putExtra("param.action", action);
            intent.putExtra("param.action.data", actionData);
            intent.putExtra("param.target", target);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, whose extras are replaced by the latest call.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutRes);

            remoteViews.setImageViewResource(R.id.img_icon, icon);
            remoteViews.setTextViewText(R.id.txt_title, title);
            if (!titleOnly) {
                remoteViews.setTextViewText(R.id.txt_message, message);
            }
            remoteViews.setTextViewText(R.id.btn_right, actionString);

            // 提示音
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.notify_small_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(ringtoneUri)
                    .setContent(remoteViews)
                    .setContentIntent(pendingIntent)
                    .build();
            notification.contentView = remoteViews;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                    .NOTIFICATION_SERVICE);
            // Every post uses id 0, so a new push replaces the notification already shown rather
            // than adding another.
            notificationManager.notify(0, notification);
        }
    }
}
