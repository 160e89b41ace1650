package com.rennemex.bmoji.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.activity.common.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void dataMessageMakesTheNotificationWhoseTapOpensTheTarget() throws Exception {
        BMojiApp app = (BMojiApp) RuntimeEnvironment.getApplication();
        // The test expects the "pa" and "d" values of this payload to reach the target activity as
        // the param.action and param.action.data extras.
        Intent message = new Intent(app, EmojiFirebaseMessagingService.class).putExtra("payload",
                "{\"n\":{\"t\":\"New stickers\",\"m\":\"The party pack is here\"},\"a\":{\"p\":1,\"pa\":2,\"d\":\"101\"}}");
        // The payload travels as an intent extra and reaches the service through onStartCommand.
        Robolectric.buildService(EmojiFirebaseMessagingService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = Shadows.shadowOf(manager).getNotification(0);
        assertEquals(R.layout.notification_layout_two, notification.contentView.getLayoutId());

        // Tapping sends the content intent, which starts LauncherService rather than the activity.
        // Robolectric only records started services, so other ones may come first and are skipped.
        notification.contentIntent.send();
        Intent launcher = Shadows.shadowOf(app).getNextStartedService();
        while (!launcher.getComponent().getClassName().equals(LauncherService.class.getName())) {
            launcher = Shadows.shadowOf(app).getNextStartedService();
        }
        // Robolectric does not run a started service, so the test runs LauncherService on the
        // recorded intent to see which activity it opens.
        Robolectric.buildIntentService(LauncherService.class, launcher).create().handleIntent();
        Intent target = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(2, target.getIntExtra("param.action", -1));
        assertEquals("101", target.getStringExtra("param.action.data"));
        assertTrue(target.getBooleanExtra("param.from.notify", false));
    }

    @Test
    public void noNotificationWhileTheAppIsInTheForeground() {
        BMojiApp app = (BMojiApp) RuntimeEnvironment.getApplication();
        // Resuming an activity puts the app in the foreground before the message arrives.
        Robolectric.buildActivity(android.app.Activity.class).setup();
        Intent message = new Intent(app, EmojiFirebaseMessagingService.class).putExtra("payload",
                "{\"n\":{\"t\":\"New stickers\"},\"a\":{\"p\":1}}");
        Robolectric.buildService(EmojiFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification may be posted at all, under any id.
        assertEquals(0, Shadows.shadowOf(manager).size());
    }
}
