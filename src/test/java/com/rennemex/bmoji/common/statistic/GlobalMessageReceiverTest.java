package com.rennemex.bmoji.common.statistic;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlobalMessageReceiverTest {

    @Test
    public void systemBroadcastsAreSentOnUnderTheAppsActions() {
        Application app = RuntimeEnvironment.getApplication();
        // The referrer extra must carry over to the re-sent broadcast.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x");
        new GlobalMessageReceiver().onReceive(app, referrer);
        new GlobalMessageReceiver().onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // An unknown action produces no broadcast, so exactly two are expected below.
        new GlobalMessageReceiver().onReceive(app, new Intent("some.other.ACTION"));

        // Only the receiver's own broadcasts: the app's start-up sends statistics broadcasts too.
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : Shadows.shadowOf(app).getBroadcastIntents()) {
            // Statistics broadcasts have ".ACTION." in their action, as WRITE_BATCH_STATISTIC
            // does. The re-sent ones don't.
            if (!intent.getAction().contains(".ACTION.")) {
                sent.add(intent);
            }
        }
        assertEquals(2, sent.size());
        // The order follows the onReceive calls above.
        assertEquals("com.rennemex.bmoji.INSTALL_REFERRER", sent.get(0).getAction());
        assertEquals("utm_source=x", sent.get(0).getStringExtra("referrer"));
        assertEquals("com.rennemex.bmoji.CONNECTIVITY_CHANGE", sent.get(1).getAction());
    }
}
