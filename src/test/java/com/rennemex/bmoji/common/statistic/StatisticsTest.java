package com.rennemex.bmoji.common.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.rennemex.bmoji.R;
import com.rennemex.bmimage.util.TextFiles;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private Application app;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Events held in batch mode are not broadcast, so batch mode must end before waiting for
        // the start event.
        endBatchModeLeftByEarlierTests();
        // The start-up task must finish first, or its reports and file writes mix with the test's.
        assertTrue(startEventSent(app));
        // The stub server takes the port of the app's configured server URL, so uploads reach it.
        int port = Uri.parse(app.getString(R.string.server_url)).getPort();
        server = new ContentServer(new File("stubs/backend/data"), port);
        server.reports.clear();
    }

    /**
     * Activities of earlier tests in this JVM may still be resumed, which holds events in batch
     * mode: end it as the last pause would, sending what it held.
     */
    public static void endBatchModeLeftByEarlierTests() throws Exception {
        java.lang.reflect.Field depth = StatisticSender.class.getDeclaredField("batchModeDepth");
        depth.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicInteger) depth.get(null)).set(1);
        StatisticSender.disableBatchMode();
    }

    /** Waits for the start event 200039 that ends the application's background task. */
    public static boolean startEventSent(Application app) throws Exception {
        // The wait is capped at 20 s, and it returns false instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Intent intent : Shadows.shadowOf(app).getBroadcastIntents()) {
                // The id comes either as its own extra or inside the JSON of a batch extra.
                if (intent.getIntExtra("statistic_id", 0) == 200039
                        || String.valueOf(intent.getStringExtra("statistic_extra")).contains("\"i\":200039")) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Delivers the app's pending broadcasts and runs the statistics service on what they start. */
    private void runStartedServices() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent started;
        while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
            // Other started services are dequeued and dropped.
            if (started.getComponent().getClassName().equals(StatisticService.class.getName())) {
                Robolectric.buildIntentService(StatisticService.class, started).create().handleIntent();
                // A send while another one runs is skipped, so each intent waits for the last.
                waitForUploads();
            }
        }
    }

    @Test
    public void recordedEventIsWrittenToTheActionFileAndUploaded() throws Exception {
        waitForUploads();
        ReportSender.setLastUploadTime(app, System.currentTimeMillis());
        StatisticSender.recordEvent(100123, "tap");
        runStartedServices();

        // The file name carries the version 1.7.0, the same one the report must show. Records are
        // tab-separated Base64 JSON, and the last one is the newest.
        String record = TextFiles.readFile(app.getFileStreamPath("das_action_file.data__1.7.0").getPath());
        String last = record.split("\t")[record.split("\t").length - 1];
        JSONObject action = new JSONObject(new String(Base64.decode(last, Base64.DEFAULT), "UTF-8"));
        assertEquals(100123, action.getInt("i"));
        assertEquals("tap", action.getString("v"));

        StatisticSender.requestSend(app);
        runStartedServices();
        // Reports are queued as "<kind> <json>", and the prefix is cut off below.
        String report = nextReport("normal ", "100123");
        JSONObject json = new JSONObject(report.substring("normal ".length()));
        assertEquals("com.rennemex.bmoji", json.getString("packet"));
        assertEquals("1.7.0", json.getString("version"));
        assertTrue(json.getJSONArray("action").toString().contains("\"i\":100123"));
        waitForUploads();
        // After a successful upload the "actions" archive folder is empty. The failed-upload test
        // expects the opposite.
        assertEquals(0, app.getFileStreamPath("actions").list().length);
    }

    @Test
    public void failedUploadKeepsTheArchivedFile() throws Exception {
        // With the server stopped the upload fails, so the archived file must remain.
        server.stop();
        waitForUploads();
        ReportSender.setLastUploadTime(app, System.currentTimeMillis());
        StatisticSender.recordEvent(100124);
        StatisticSender.requestSend(app);
        runStartedServices();
        waitForUploads();
        File[] archived = app.getFileStreamPath("actions").listFiles();
        assertEquals(1, archived.length);
        assertTrue(archived[0].getName().endsWith("das_action_file.data__1.7.0"));
    }

    @Test
    public void uuReportCarriesTheExtraAndClearsItOnSuccess() throws Exception {
        Intent intent = new Intent("com.rennemex.bmoji.SEND_UU_STATISTIC").putExtra("statistic_extra", "first_open");
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        runStartedServices();

        String report = nextReport("uu ", "first_open");
        JSONObject json = new JSONObject(report.substring("uu ".length()));
        assertEquals("first_open", json.getString("Extra"));
        assertEquals("com.rennemex.bmoji", json.getString("Packet"));
        long end = System.currentTimeMillis() + 5000;
        // The extra is cleared only after the report arrives, so poll for up to 5 s.
        while (!ReportSender.getUuExtra(app).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("", ReportSender.getUuExtra(app));
    }

    @Test
    public void batchModeHoldsEventsUntilItEndsAndSendsThemInOneBroadcast() throws Exception {
        ReportSender.setLastUploadTime(app, System.currentTimeMillis());
        StatisticSender.enableBatchMode();
        StatisticSender.recordEvent(100201);
        StatisticSender.recordEvent(100202, "b");
        for (Intent sent : Shadows.shadowOf(app).getBroadcastIntents()) {
            // id / 100 == 1002 covers 100200 to 100299. No such event may be broadcast while batch
            // mode holds.
            assertTrue(sent.getIntExtra("statistic_id", 0) / 100 != 1002);
        }
        StatisticSender.disableBatchMode();
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // The batch is expected as the last broadcast.
        Intent batch = sent.get(sent.size() - 1);
        assertEquals("com.rennemex.bmoji.ACTION.WRITE_BATCH_STATISTIC", batch.getAction());
        runStartedServices();

        String records = TextFiles.readFile(app.getFileStreamPath("das_action_file.data__1.7.0").getPath());
        StringBuilder ids = new StringBuilder();
        for (String record : records.split("\t")) {
            ids.append(new JSONObject(new String(Base64.decode(record, Base64.DEFAULT), "UTF-8")).getInt("i")).append(' ');
        }
        // Both held events are written, in recording order.
        assertTrue(ids.toString().contains("100201 100202 "));
    }

    /** The first report of the kind that carries the text (the app's own start-up reports too). */
    private String nextReport(String kind, String text) throws InterruptedException {
        // Each poll waits up to 10 s. A null ends the search and fails the assertion.
        String report = server.reports.poll(10, TimeUnit.SECONDS);
        while (report != null && !(report.startsWith(kind) && report.contains(text))) {
            report = server.reports.poll(10, TimeUnit.SECONDS);
        }
        assertNotNull(report);
        return report;
    }

    private static void waitForUploads() throws Exception {
        // sending is a private static flag. The wait stops after 10 s even if it is still set.
        java.lang.reflect.Field sending = StatisticEventBuilder.class.getDeclaredField("sending");
        sending.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while (sending.getBoolean(null) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }
}
