/*
 * Takes two system broadcasts, the install referrer and connectivity change, and re-sends a copy
 * of each under the app's own action name, which StatisticService has cases for. Any other action
 * is ignored.
 */
package com.rennemex.bmoji.common.statistic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-broadcasts system intents under the app's own actions.
 */
public class GlobalMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.android.vending.INSTALL_REFERRER": {
                // The copy keeps the original extras, such as "referrer". Clearing the component
                // makes it an implicit broadcast matched by its new action, rather than one aimed
                // back at this receiver.
                Intent newIntent = new Intent(intent);
                newIntent.setComponent(null);
                newIntent.setAction("com.rennemex.bmoji.INSTALL_REFERRER");
                context.sendBroadcast(newIntent);
            }
            break;
            case "android.net.conn.CONNECTIVITY_CHANGE": {
                Intent newIntent = new Intent(intent);
                newIntent.setComponent(null);
                newIntent.setAction("com.rennemex.bmoji.CONNECTIVITY_CHANGE");
                context.sendBroadcast(newIntent);
            }
            break;
            default:
                break;
        }
    }
}
