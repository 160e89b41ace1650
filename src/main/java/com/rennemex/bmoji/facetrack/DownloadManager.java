/*
 * Downloads sticker archives through the system download service, checks them against the MD5 that
 * the emoji entry carries, unzips them into a folder per entry and tells registered listeners.
 * downloadEmoji works on a pool thread: it reuses an existing file whose MD5 matches, or it
 * removes earlier downloads of the same uri, enqueues a new request and maps the download id to
 * the entry in pendingEmojis. The completion broadcast looks the id up under the instance lock,
 * unzips the file, records timing statistics from a start time saved in preferences under a key
 * per id, and then forgets the id.
 */
package com.rennemex.bmoji.facetrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.common.statistic.StatisticSender;
import com.rennemex.bmoji.entity.EmojiVo;
import com.rennemex.bmoji.util.Md5Utils;
import com.rennemex.bmoji.util.StorageUtils;
import com.rennemex.bmoji.util.TaskExecutor;
import com.rennemex.bmoji.utils.PreferencesUtils;
import com.rennemex.bmoji.utils.ZipUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadManager {
    private static DownloadManager instance;
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            // Threads are named with a counter that starts at 1, so the first one is "DownMgr #1".
            return new Thread(r, "DownMgr #"+threadCount.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(Integer.MAX_VALUE);

    /**
     * The listeners are held weakly so that registering does not keep them alive; the list stays
     * null until the first addListener.
     */
    private List<WeakReference<DownloadListener>> listeners;
    /**
     * ThreadPoolExecutor adds threads beyond the core size only when the queue is full, and this
     * queue is effectively unbounded, so the pool keeps one thread and runs the tasks one at a
     * time in submission order.
     */
    private Executor executor = new ThreadPoolExecutor(1, 3, 60L,
            TimeUnit.SECONDS, taskQueue, threadFactory);
    /**
     * Maps download ids to the entries they fetch; reads and writes happen under this object's
     * monitor.
     */
    private LongSparseArray<EmojiVo> pendingEmojis;
    private android.app.DownloadManager downloadManager;
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Yields -1 when the extra is missing. registerEmoji never stores -1, so such a
                // broadcast finds no entry and notifies no one.
                long id = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                EmojiVo emojiVo;
                // The executor thread adds ids to the map under the same lock.
                synchronized (DownloadManager.this) {
                    emojiVo = pendingEmojis.get(id);
                }
                android.app.DownloadManager.Query query = new android.app.DownloadManager.Query();
                query.setFilterById(id);
                List<DownloadTask> downloaded = queryDownloads(query);
                // Downloads this class did not register give a null entry and are ignored; a row
                // that the download service no longer has is ignored too.
                if (!downloaded.isEmpty() && emojiVo != null) {
                    if (!TextUtils.isEmpty(downloaded.get(0).localUri)) {
                        Uri downloadedUri = Uri.parse(downloaded.get(0).localUri);
                        notifyListeners(downloadedUri.getPath(), emojiVo);
                        String imgUrlKey = Uri.parse(downloaded.get(0).uri).getLastPathSegment();
                        StatisticSender.recordEvent(200041, imgUrlKey);
                        long end = System.currentTimeMillis();
                        // Without a stored start time, start equals end and the elapsed time is 0;
                        // a download started at 1000 ms and finished at 4500 ms reports
                        // "segment|3500".
                        long start = PreferencesUtils.getLong("key_start_download_"+id, end);
                        StatisticSender.recordEvent(200050,
                                imgUrlKey+"|"+String.valueOf(end-start));
                        PreferencesUtils.remove("key_start_download_"+id);
                    }
                }
                // The id is dropped whether the download succeeded or not, so a repeated broadcast
                // for it finds nothing.
                synchronized (DownloadManager.this) {
                    pendingEmojis.remove(id);
                }
            }
        }
    };

    /**
     * The receiver is registered on the application context, so it lives as long as the process
     * rather than any screen.
     */
    private DownloadManager() {
        Context context = BMojiApp.getInstance();
        downloadManager = (android.app.DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        context.registerReceiver(mDownloadReceiver,
                new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        pendingEmojis = new LongSparseArray<>();
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * A uri with an empty last path segment is ignored silently. The lock covers only the
     * submission; the work runs later on the pool thread, writing to a file named after the
     * entry's MD5 in the external "sticker" directory.
     */
    public synchronized void downloadEmoji(final Uri uri, final EmojiVo vo) {
        if (!TextUtils.isEmpty(uri.getLastPathSegment())) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean shouldDownload = true;
                    File downloadDir = StorageUtils.getExternalDir(BMojiApp.getInstance(), "sticker");
                    File stickerFile = new File(downloadDir, vo.getMd5());
                    // A file is reused only if its MD5 matches. Otherwise it is deleted so the new
                    // download can be written to the same destination.
                    if (stickerFile.exists()) {
                        String md5 = Md5Utils.getFileMd5(stickerFile);
                        if (md5.equals(vo.getMd5())) {
                            shouldDownload = false;
                            notifyListeners(stickerFile.getPath(), vo);
                        }else {
                            stickerFile.delete();
                        }
                    }

                    if (shouldDownload) {
                        // Earlier rows for this uri are removed first, so only the new request's
                        // completion maps to this entry.
                        cancelDownloadsForUri(uri);
                        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(uri);
                        request.setNotificationVisibility(
                                android.app.DownloadManager.Request.VISIBILITY_HIDDEN);
                        request.setVisibleInDownloadsUi(false);

                        request.setDestinationUri(Uri.fromFile(stickerFile));
                        try {
                            // If enqueue throws, the error is only printed; the entry is never
                            // registered and no listener is called for it.
                            long id = downloadManager.enqueue(request);
                            registerEmoji(id, vo);
                            PreferencesUtils.putLong("key_start_download_"+id, System.currentTimeMillis());
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * -1 is never stored, and the id is returned unchanged. This shares its lock with the
     * receiver's map reads and removals.
     */
    public synchronized long registerEmoji(long downloadId, EmojiVo vo) {
        if (downloadId != -1) {
            pendingEmojis.put(downloadId, vo);
        }
        return downloadId;
    }

    /**
     * Listeners run on the TaskExecutor thread after a successful extraction, not on the caller's
     * thread. When sticker/<md5> already exists, unzipToStickerDir returns early and nothing is
     * called.
     */
    private void notifyListeners(final String downloadPath, final EmojiVo vo) {
        unzipToStickerDir(downloadPath, vo.getMd5(),
                new Runnable() {
                    @Override
                    public void run() {
                        if (listeners != null) {
                            // The loop walks a snapshot of the copy-on-write list, so listeners
                            // may be added or removed during the callbacks; cleared references are
                            // skipped but remain in the list.
                            for (WeakReference<DownloadListener> ref : listeners) {
                                if (ref != null) {
                                    if (ref.get() != null) {
                                        DownloadListener listener = ref.get();
                                        listener.onDownloaded(vo);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    // Unzips the downloaded file into a sticker folder named dirName, unless that folder already exists
    public static void unzipToStickerDir(final String zipPath,
                                         final String dirName, final Runnable action) {
        final File parentFile = StorageUtils.getExternalFilesDir(
                BMojiApp.getInstance(), "sticker");
        final String outDirPath = parentFile.getAbsolutePath();
        File stickerDir = new File(parentFile, dirName);
        if (stickerDir.exists()) {
            return;
        }
        TaskExecutor.getInstance().executeCached(new Runnable() {
            @Override
            public void run() {
                try {
                    // Extracts into sticker/<dirName>. Any failure is logged, and the action is
                    // skipped.
                    ZipUtils.unzipFile(zipPath, outDirPath + File.separator + dirName);
                    if (action != null) {
                        action.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void addListener(DownloadListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        // The same listener can be added twice, and removeListener then removes only one of the
        // references.
        listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(DownloadListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        // Only the first reference to the listener is removed; the break also keeps indices valid
        // after the removal.
        for (int i=0; i<listeners.size(); i++) {
            WeakReference<DownloadListener> ref = listeners.get(i);
            if (ref != null && ref.get() == listener) {
                listeners.remove(i);
                break;
            }
        }
    }

    // Removes every earlier download of the same uri before it is enqueued again
    private void cancelDownloadsForUri(Uri uri) {
        // Rows in all five states are collected, so successful and failed downloads of the uri are
        // removed as well as active ones.
        List<DownloadTask> downloads = queryByStatus(
                android.app.DownloadManager.STATUS_RUNNING,
                android.app.DownloadManager.STATUS_PENDING,
                android.app.DownloadManager.STATUS_PAUSED,
                android.app.DownloadManager.STATUS_SUCCESSFUL,
                android.app.DownloadManager.STATUS_FAILED);
        for (DownloadTask task : downloads) {
            if (uri.toString().equals(task.uri)) {
                // The id column was read as a string and is parsed back to a long. The download
                // service stops the download if it is running and deletes its file.
                downloadManager.remove(Long.valueOf(task.id));
                PreferencesUtils.remove("key_start_download_"+task.id);
            }
        }
    }

    public List<DownloadTask> queryByStatus(int...status) {
        android.app.DownloadManager.Query query = new android.app.DownloadManager.Query();
        List<DownloadTask> downloads = new ArrayList<>();
        // Each value replaces the query's previous status filter, so the loop runs one query per
        // status and joins the rows; with no statuses the result is empty.
        for (int s : status) {
            query.setFilterByStatus(s);
            downloads.addAll(queryDownloads(query));
        }
        return downloads;
    }

    /**
     * Any exception is printed and the rows read so far are returned, so a failure looks like
     * fewer or no downloads; the cursor is closed in every case.
     */
    private List<DownloadTask> queryDownloads(android.app.DownloadManager.Query query) {
        Cursor c = null;
        List<DownloadTask> items = new ArrayList<>(2);
        try {
            c = downloadManager.query(query);
            while (c != null && c.moveToNext()) {
                DownloadTask task = new DownloadTask();
                task.id = c.getString(c.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
                task.uri = c.getString(c.getColumnIndex(android.app.DownloadManager.COLUMN_URI));
                task.localUri = c.getString(c.getColumnIndex(android.app.DownloadManager.COLUMN_LOCAL_URI));
                items.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (c != null) {
                c.close();
            }
        }
        return items;
    }

    /**
     * Holds string copies of three download service columns; localUri can be null while a download
     * is unfinished.
     */
    public static class DownloadTask {
        public String id;
        public String localUri;
        public String uri;
    }

    public interface DownloadListener {
        void onDownloaded(EmojiVo emojiVo);
    }
}
