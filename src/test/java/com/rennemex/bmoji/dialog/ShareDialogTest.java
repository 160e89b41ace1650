package com.rennemex.bmoji.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The share dialog's app list as the cache gives it for this locale: Messenger, then "more". */
@RunWith(RobolectricTestRunner.class)
@Config(application = BMojiApp.class)
public class ShareDialogTest {
    private Activity activity;
    private ShareDialog dialog;
    private File gif;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        gif = new File(activity.getFilesDir(), "emoji.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write("GIF89a".getBytes());
        }
        dialog = new ShareDialog(activity);
        dialog.setFilePath(gif.getPath());
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapApp(int position) throws Exception {
        RecyclerView apps = dialog.findViewById(R.id.dialog_share_rv);
        apps.findViewHolderForAdapterPosition(position).itemView.performClick();
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anAppThatIsNotInstalledIsNamedInAToast() throws Exception {
        tapApp(0);
        assertEquals("Messenger is not installed", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void messengerGetsTheFileThroughItsShareIntent() throws Exception {
        ComponentName messenger = new ComponentName("com.facebook.orca", "com.facebook.orca.Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/gif");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(messenger, filter);
        tapApp(0);
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals("com.facebook.orca", sent.intent.getPackage());
        assertEquals("image/gif", sent.intent.getType());
        assertEquals(Uri.fromFile(gif), sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
