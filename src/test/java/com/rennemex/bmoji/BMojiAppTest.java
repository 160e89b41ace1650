package com.rennemex.bmoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.rennemex.bmoji.common.AppHolder;
import com.rennemex.bmoji.common.http.HttpClient;
import com.rennemex.bmoji.common.prefs.PreferenceHelper;
import com.rennemex.bmoji.common.statistic.ReportSender;
import com.rennemex.bmoji.common.statistic.StatisticsTest;
import com.rennemex.bmoji.data.EmojiDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BMojiAppTest {

    @Test
    public void creatingTheAppRunsEveryStartStepAndTheBackgroundTask() throws Exception {
        BMojiApp app = (BMojiApp) RuntimeEnvironment.getApplication();
        StatisticsTest.endBatchModeLeftByEarlierTests();
        assertSame(app, BMojiApp.getInstance());
        assertTrue(HttpClient.isInitialized());
        assertSame(app, AppHolder.application);
        assertEquals(app.getString(R.string.server_url) + "/report/c/bmoji/android/normal", ReportSender.config.endpoint);
        // At start the app stores its own process id.
        assertEquals(android.os.Process.myPid(), PreferenceHelper.getInt(app, "key_current_process_id", -1));

        // The background task loads the caches and ends with the start event 200039.
        assertTrue(StatisticsTest.startEventSent(app));
        // The caches come from the app's bundled data: the first animoji group's first component
        // has the path live2d/cat.
        assertEquals("live2d/cat", EmojiDataManager.getInstance().getAnimojiGroups().get(0).getCompList().get(0).getPath());
        assertEquals("more", EmojiDataManager.getInstance().getAppList().get(1).getPackageName());
    }

    @Test
    public void appStartsFromAManifestWithoutMetaData() throws Exception {
        BMojiApp app = (BMojiApp) RuntimeEnvironment.getApplication();
        // Clears the manifest meta-data, then runs onCreate again, which must not fail on the
        // null.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        app.onCreate();
        assertSame(app, BMojiApp.getInstance());
    }
}
