/*
 * Runs on a worker thread when a notification built by NotificationHelper is tapped and records
 * statistic 100052. It then opens the activity registered for the param.target extra, forwarding
 * the action and its data and setting param.from.notify.
 */
package com.rennemex.bmoji.push;

import android.app.IntentService;
import android.content.Intent;

import com.rennemex.bmoji.common.statistic.StatisticSender;

/**
 * <pre>
 *     desc   : 负责启动通知相应页面
 * </pre>
 */
public class LauncherService extends IntentService {

    public LauncherService() {
        super("LauncherService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        StatisticSender.recordEvent(100052);

        int action = intent.getIntExtra("param.action", -1);
        String actionData = intent.getStringExtra("param.action.data");

        // Target 0, or any id not registered, yields null, and then nothing is started.
        Class target = LauncherTargets.getTarget(intent.getIntExtra("param.target", 0));
        if (target != null) {
            Intent startIntent = new Intent(this, target);
            startIntent.putExtra("param.action", action);
            startIntent.putExtra("param.action.data", actionData);
            // NEW_TASK is required to start an activity from a service context; CLEAR_TOP reuses a
            // running instance of the target by clearing the activities above it.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra("param.from.notify", true);
            startActivity(startIntent);
        }
    }

}
