/*
 * Restarts the app from its launch activity when an instance is rebuilt from saved state while a
 * stored process id is set. It also reports pause and resume to the crash SDK and the statistics
 * sender, and can forward home-key presses to a subclass listener. To get those, a subclass calls
 * registerHomeKeyReceiver and setHomeKeyListener in either order, because the listener field is
 * read only when a broadcast arrives. onDestroy unregisters the receiver.
 */
package com.rennemex.bmoji.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.baidu.crabsdk.CrabSDK;
import com.rennemex.bmoji.common.prefs.PreferenceHelper;
import com.rennemex.bmoji.common.statistic.StatisticSender;
import com.rennemex.bmoji.util.Logger;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set only by registerHomeKeyReceiver and cleared by unregisterHomeKeyReceiver; null means no
     * receiver is registered.
     */
    protected HomeKeyReceiver homeKeyReceiver;
    protected OnHomeKeyListener homeKeyListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated; a stored id of 0, the default
        // when unset, skips the restart.
        if (savedInstanceState != null) {
            Logger.info("on savedInstanceState:");
            int currProcessID = PreferenceHelper.getInt(getApplicationContext(), "key_current_process_id", 0);
            if (currProcessID != 0) {
                // Restart the app from its launch activity instead of restoring this one
                Intent intent = null;
                try {
                    intent = getBaseContext().getPackageManager().
                            getLaunchIntentForPackage(getBaseContext().getPackageName());
                    // CLEAR_TOP and CLEAR_TASK drop the existing activities so the launch activity
                    // starts in a fresh task; any exception from the lookup or the start is only
                    // printed and onCreate returns normally.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterHomeKeyReceiver();
    }

    @Override
    protected void onPause() {
        // Batch mode is on only while the activity is in the foreground: onResume enables it, and
        // onPause turns it off before sending the launch statistic with false.
        CrabSDK.onPause(this);
        super.onPause();
        StatisticSender.disableBatchMode();
        StatisticSender.sendOnLaunch(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrabSDK.onResume(this);
        StatisticSender.enableBatchMode();
    }

    protected void registerHomeKeyReceiver() {
        homeKeyReceiver = new HomeKeyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, filter);
    }

    private void unregisterHomeKeyReceiver() {
        // The null check makes a repeat call, or a call when nothing was registered, do nothing.
        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
            homeKeyReceiver = null;
        }
    }

    protected void setHomeKeyListener(OnHomeKeyListener listener) {
        homeKeyListener = listener;
    }

    public interface OnHomeKeyListener {
        void onHomeKey(Context context, Intent intent);
    }

    private class HomeKeyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the reason value homekey is forwarded, and only when a listener is set; other
            // close-dialog reasons are ignored.
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null && "homekey".equals(reason) && homeKeyListener != null) {
                    homeKeyListener.onHomeKey(context, intent);
                }
            }
        }
    }
}
