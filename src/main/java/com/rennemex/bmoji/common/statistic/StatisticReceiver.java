/*
 * Turns every non-null broadcast it receives into an explicit start of StatisticService, keeping
 * the action and extras, so the service's switch decides what happens.
 */
package com.rennemex.bmoji.common.statistic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards received broadcasts to {@link StatisticService}.
 */
public class StatisticReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != context && null != intent) {
            intent.setClass(context, StatisticService.class);
            context.startService(intent);
        }
    }
}
