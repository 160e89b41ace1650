/*
 * Receives Firebase data messages and turns the first value of the data map into a notification
 * through NotificationHelper, but only while the app is in the background. Every non-empty data
 * message is recorded as statistic 200040, along with the background state and whether
 * notifications are enabled, whether or not one is shown.
 */
package com.rennemex.bmoji.push;

import android.support.v4.app.NotificationManagerCompat;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.common.statistic.StatisticSender;
import com.rennemex.bmoji.util.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class EmojiFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message.getData().size() > 0) {
            // app已退到后台时才显示通知
            boolean isBackground = BMojiApp.instance.isInBackground();
            StatisticSender.recordEvent(200040, "isBackground : " + isBackground + "| notificationOk:" + NotificationManagerCompat.from(this).areNotificationsEnabled());
            if(isBackground){
                Logger.info("MyFirebaseMsgService", "Message data payload: " + message.getData());
                // Only one payload value is read, whichever the data map's iterator yields first;
                // other keys are ignored.
                handlePayload(message.getData().values().iterator().next());
            }
        }
    }

    /**
     * 处理消息
     * @param payload
     */
    private void handlePayload(String payload) {
        try {
            // Expected shape:
            // {"n":{"t":title,"m":message?},"a":{"p":target,"pa":action?,"d":data?}}; a missing n,
            // a, t or p throws, the error is printed, and no notification appears.
            JSONObject json = new JSONObject(payload);
            JSONObject notice = json.getJSONObject("n");
            JSONObject action = json.getJSONObject("a");
            NotificationHelper.showNotification(this,
                    notice.getString("t"),
                    notice.has("m") ? notice.getString("m") : "",
                    action.getInt("p"),
                    action.has("pa") ? action.getInt("pa") : -1,
                    action.has("d") ? action.getString("d") : "{}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
