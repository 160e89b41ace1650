package com.rennemex.bmoji.facetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rennemex.bmoji.R;
import com.rennemex.bmoji.entity.EmojiVo;
import com.rennemex.bmoji.util.StorageUtils;
import com.rennemex.bmoji.util.Md5Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import backend.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private static final String MD5 = "0858c021e4ca0d3b51869191aa954178";
    private Application app;
    private ContentServer server;
    private EmojiVo hat;
    private final CountDownLatch downloaded = new CountDownLatch(1);
    private final DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {
        @Override
        public void onDownloaded(EmojiVo emojiVo) {
            assertSame(hat, emojiVo);
            downloaded.countDown();
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ContentServer(new File("stubs/backend/data"), Uri.parse(app.getString(R.string.server_url)).getPort());
        // A fresh manager whose completion receiver is registered on this test's application.
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DownloadManager.getInstance().addListener(listener);
        hat = new EmojiVo();
        hat.setMd5(MD5);
        hat.setDownloadUrl(app.getString(R.string.server_url) + "/files/party_hat.zip");
    }

    @After
    public void tearDown() {
        server.stop();
    }


    private void assertUnzipped() throws Exception {
        assertTrue(downloaded.await(10, TimeUnit.SECONDS));
        File dir = new File(app.getExternalFilesDir("sticker"), hat.getMd5());
        assertTrue(new File(dir, "meta.json").isFile());
        assertEquals(2, new File(dir, "frames").list().length);
    }

    @Test
    public void systemDownloadIsUnzippedAndReported() throws Exception {
        DownloadManager.getInstance().downloadEmoji(Uri.parse(hat.getDownloadUrl()), hat);
        ShadowDownloadManager system = Shadows.shadowOf((android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        BehindLicence.waitFor(() -> system.getRequestCount() > 0);
        assertEquals(1, system.getRequestCount());
        // The system's part: fetch to the requested destination, then announce completion.
        android.database.Cursor row = ((android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))
                .query(new android.app.DownloadManager.Query());
        row.moveToFirst();
        long id = row.getLong(row.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
        File destination = new File(Uri.parse(row.getString(row.getColumnIndex(android.app.DownloadManager.COLUMN_LOCAL_URI))).getPath());
        row.close();
        try (InputStream in = new URL(hat.getDownloadUrl()).openStream()) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        assertUnzipped();
    }

    @Test
    public void matchingFileIsReusedAndMismatchingOneIsFetchedAgain() throws Exception {
        File saved = new File(StorageUtils.getExternalDir(app, "sticker"), MD5);
        Files.copy(new File("stubs/backend/data/files/party_hat.zip").toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DownloadManager.getInstance().downloadEmoji(Uri.parse(hat.getDownloadUrl()), hat);
        assertUnzipped();
        ShadowDownloadManager system = Shadows.shadowOf((android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(0, system.getRequestCount());

        Files.write(saved.toPath(), new byte[]{1, 2, 3});
        DownloadManager.getInstance().downloadEmoji(Uri.parse(hat.getDownloadUrl()), hat);
        BehindLicence.waitFor(() -> system.getRequestCount() > 0);
        assertEquals(1, system.getRequestCount());
        assertFalse(saved.exists());
    }

    @Test
    public void archiveWithoutFolderEntriesIsUnzipped() throws Exception {
        // The same package zipped as many tools do it: file entries such as frames/000.png alone.
        File saved = new File(StorageUtils.getExternalDir(app, "sticker"), "files-only");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream("stubs/backend/data/files/party_hat.zip"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(saved))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (!entry.isDirectory()) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    in.transferTo(out);
                }
            }
        }
        hat.setMd5(Md5Utils.getFileMd5(saved));
        assertTrue(saved.renameTo(new File(saved.getParentFile(), hat.getMd5())));
        DownloadManager.getInstance().downloadEmoji(Uri.parse(hat.getDownloadUrl()), hat);
        assertUnzipped();
    }
}
