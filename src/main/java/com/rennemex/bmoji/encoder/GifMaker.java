/*
 * Renders an animated sticker filter over one source image and encodes the result as a GIF. Frames
 * are rendered on a dedicated handler thread, written as numbered PNG files by a shared thread
 * pool, and then joined into a GIF by FfmpegHelper. The constructor queues renderer setup, makeGif
 * queues encoding, and release cancels and then queues teardown. The looper runs these messages in
 * order, so setup comes before encoding, and teardown waits for any encoding that is in progress.
 * All renderer and frame buffer calls happen on that one thread.
 */
package com.rennemex.bmoji.encoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.rennemex.bmimage.gpuimage.GpuFilterRenderer;
import com.rennemex.bmimage.gpuimage.GpuFrameBuffer;
import com.rennemex.bmimage.gpuimage.Rotation;
import com.rennemex.bmimage.sticker.StickerPackage;
import com.rennemex.bmimage.stickerfilter.StickerFilterGroup;
import com.rennemex.bmoji.util.Logger;
import com.rennemex.bmoji.util.FileUtils;
import com.rennemex.bmoji.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * GIF编码器
 */
public class GifMaker {

    /**
     * The filter is advanced in time once per kept frame, and its rendered output is read back
     * through frameBuffer.
     */
    private StickerFilterGroup stickerFilter;
    private StickerPackage stickerPackage;
    private GpuFilterRenderer filterRenderer;
    private Bitmap sourceBitmap;

    private Bitmap overlay;
    /**
     * Only refreshFrameCount sets this field; getFrameCount recomputes the count instead of
     * reading it.
     */
    private int gifFrameCount;

    /**
     * Thread whose looper runs GifHandler, so initRenderer, saveFrames and releaseResources all
     * run on it one after another.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    private String savePath;

    private GpuFrameBuffer frameBuffer;
    private GifCallback callback;
    /**
     * Volatile because cancel can be called from any thread while saveFrames polls the flag on the
     * handler thread before each kept frame.
     */
    private volatile boolean canceled;

    /**
     * Static, so every GifMaker shares the same three worker threads for writing PNG frames.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Collects futures across saveFrames calls, so that every task submitted so far is cancelled
     * when the loop sees the canceled flag.
     */
    private List<Future> futures = new ArrayList<>();

    /**
     * Message codes that GifHandler dispatches on.
     */
    private static final int MSG_INIT = 1;
    private static final int MSG_ENCODE = 2;
    private static final int MSG_RELEASE = 4;

    public GifMaker(StickerFilterGroup stickerFilter, Bitmap sourceBitmap, Bitmap overlayBitmap) {
        this.stickerFilter = stickerFilter;
        stickerPackage = stickerFilter.getSticker();
        setSourceBitmap(sourceBitmap);

        handlerThread = new HandlerThread("MojiGifMaker" + System.currentTimeMillis());
        handlerThread.start();
        // The handler holds the maker only weakly, so queued messages do not keep it alive; if it
        // has been collected, the messages are ignored.
        handler = new GifHandler(handlerThread.getLooper(), new WeakReference<>(this));
        handler.sendMessage(handler.obtainMessage(MSG_INIT));

        overlay = overlayBitmap;
    }

    public void refreshFrameCount() {
        gifFrameCount = computeFrameCount();
        Logger.info("共编码" + gifFrameCount + "张");
    }

    private void setSourceBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        this.sourceBitmap = bitmap;
    }

    private void scaleSourceBitmap() {
        // Forces the source to 240x240, and initRenderer sizes the frame buffer from the result,
        // so every output frame has that size.
        if (sourceBitmap.getWidth() != 240 || sourceBitmap.getHeight() != 240) {
            sourceBitmap = BitmapUtils.scaleBitmap(sourceBitmap, 240, 240);
        }
    }

    /**
     * 初始化
     */
    private void initRenderer() {

        // Scaling must come before the frame buffer is created, because the buffer takes the
        // bitmap's current width and height.
        scaleSourceBitmap();

        filterRenderer = new GpuFilterRenderer(stickerFilter);
        filterRenderer.setRotation(Rotation.NORMAL, false, true);
        frameBuffer = new GpuFrameBuffer(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        frameBuffer.setRenderer(filterRenderer);
        filterRenderer.setImageBitmap(sourceBitmap, false);
    }

    /**
     * 开始编码
     *
     * @param saveFilePath file path of Gif
     * @param callback     gif information callback(finished or error)
     */
    public void makeGif(final String saveFilePath, GifCallback callback) {
        // The path is split on its last '/' in saveFrames, so it must be present.
        if (saveFilePath == null) {
            throw new IllegalArgumentException("saveFilePath must not be null!");
        }
        savePath = saveFilePath;
        this.callback = callback;
        // Queued behind MSG_INIT, so the renderer always exists when saveFrames runs.
        handler.sendMessage(handler.obtainMessage(MSG_ENCODE));
    }

    /**
     * 计算Gif帧数
     *
     * @return 帧数
     */
    private int computeFrameCount() {
        // 计算Gif的帧间隔
        int interval = computeFrameInterval();
        int frameCount = 0;
        // An interval of 0 keeps every frame. Otherwise the count is the number of multiples of
        // the interval below frames: frames=30 and interval=4 give 0,4,…,28, which is 8 frames.
        if (interval == 0) {
            frameCount = stickerPackage.frames;
        } else {
            for (int i = 0; i < stickerPackage.frames; i++) {
                if (i % interval == 0) {
                    frameCount++;
                }
            }
        }
        return frameCount;
    }

    /**
     * 计算gif帧间隔
     */
    private int computeFrameInterval() {
        // Scales frames per thousand units of totalDuration down by the constant and truncates.
        // For example, frames=30 and totalDuration=1000 give 30/14.9≈2.01, so the interval is 2.
        // Any rate below the constant gives 0.
        return (int) (stickerPackage.frames * 1000 / stickerPackage.totalDuration / 14.899999618530273);
    }

    public int getFrameCount() {
        return computeFrameCount();
    }

    /**
     * 保存帧到本地文件
     */
    private void saveFrames() {

        long saveStart = System.currentTimeMillis();

        int index = 0;
        int interval = computeFrameInterval();
        // Time step that setTime receives per source frame: frame i is rendered at
        // i*frameDuration.
        double frameDuration = (stickerPackage.totalDuration / stickerPackage.frames);

        // Splits the path after its last '/'. For example, "/a/b/x.gif" gives directory "/a/b/"
        // and name "x.gif". A path with no slash gives an empty directory and the whole path as
        // the name.
        final int lastIndexDelimiter = savePath.lastIndexOf("/") + 1;
        final String fileName = savePath.substring(lastIndexDelimiter);
        final String gifDirPath = savePath.substring(0, lastIndexDelimiter); /*GIF保存的路径*/

        // The latch counts every source frame, so skipped frames must count down here, and each
        // kept frame counts down when its save task finishes.
        CountDownLatch countDownLatch = new CountDownLatch(stickerPackage.frames);
        Paint overlayPaint = BitmapUtils.createPaint(); /*绘制gif中帧上的叠加图*/
        for (int i = 0; i < stickerPackage.frames; i++) {
            // Keeps only frames whose index is a multiple of the interval, which matches
            // computeFrameCount.
            if (interval != 0 && i % interval != 0) {
                countDownLatch.countDown();
                continue;
            }

            // Cancellation is checked only before rendering a kept frame, and this path returns
            // without waiting on the latch.
            if (canceled) {
                for (Future future : futures) {
                    future.cancel(true);
                }
                if (callback != null) {
                    callback.onError(-1, "make gif task is canceled");
                }
                return;
            }

            // Setting the time before reading the buffer makes getBitmap return this frame's
            // rendering.
            stickerFilter.setTime((int) (i * frameDuration));
            Bitmap drawBitmap = frameBuffer.getBitmap(); // 获取帧缓冲数据
            if (drawBitmap == null) {
                drawBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, false); // 没数据就拷贝原图片给它
            }
            // Each task gets its own mutable bitmap, because the task draws the overlay into it on
            // a pool thread.
            Bitmap frame = drawBitmap.copy(Bitmap.Config.ARGB_8888, true);
            // index counts only kept frames, so the files are numbered 0000, 0001, … with no gaps
            // even when source frames are skipped.
            Future future = executor.submit(new SaveBitmapTask(frame, overlay, overlayPaint, fileName, index, countDownLatch));
            futures.add(future);
            index++;
        }

        try {
            // Blocks until every kept frame has been written, so FfmpegHelper sees the complete
            // PNG sequence.
            countDownLatch.await();
        } catch (InterruptedException e) {
            //清空缓存的图片帧
            FileUtils.deleteFile(new File(FfmpegHelper.getCacheDir()));
            e.printStackTrace();
            return;
        }

        long saveEnd = System.currentTimeMillis();
        Logger.error("GifMaker", "save bitmap cost" + (saveEnd - saveStart));

        // This pattern matches the names SaveBitmapTask writes: cache dir, file name, a four-digit
        // index and ".PNG".
        String source = FfmpegHelper.getCacheDir() + File.separator + fileName + "_%04d.PNG";
        try {
            String gifPath = FfmpegHelper.makeGif(source, gifDirPath, fileName, stickerPackage.frames, 14);
            // A cancel that arrives during encoding suppresses both onFinished and onError.
            if (!canceled) {
                if (gifPath != null) {
                    callback.onFinished(gifPath);
                } else {
                    callback.onError(-3, "error when create gif");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError(-3, e.getMessage());
        } catch (InterruptedException e) {
            e.printStackTrace();
            callback.onError(-1, e.getMessage());
        } finally {
            //清空缓存的图片帧
            FileUtils.deleteFile(new File(FfmpegHelper.getCacheDir()));
        }

    }

    public void cancel() {
        this.canceled = true;
    }

    public void release() {
        // The flag is set first, so a running saveFrames stops at its next kept frame before the
        // queued MSG_RELEASE destroys the renderer.
        cancel();
        handler.sendMessage(handler.obtainMessage(MSG_RELEASE));
    }

    /**
     * Runs on the handler thread after any queued encode. The looper is quit last, because the GPU
     * objects are destroyed on its thread.
     */
    private void releaseResources() {
        filterRenderer.destroy();
        frameBuffer.destroy();
        stickerFilter.destroy();
        handlerThread.quit();
    }

    /**
     * Gif编码结果的回调
     */
    public interface GifCallback {

        /**
         * 完成
         *
         * @param path gif文件路径
         */
        void onFinished(String path);

        /**
         * 出错
         *
         * @param code  错误码
         * @param error 错误原因
         */
        void onError(int code, String error);

    }

    /**
     * Dispatches the three messages on the maker's looper thread. The maker is read through a weak
     * reference each time.
     */
    private static class GifHandler extends Handler {

        private WeakReference<GifMaker> makerRef;

        public GifHandler(Looper looper, WeakReference<GifMaker> makerWeakReference) {
            super(looper);
            makerRef = makerWeakReference;
        }

        @Override
        public void handleMessage(Message msg) {
            GifMaker maker = makerRef.get();
            if (maker == null) {
                return;
            }
            switch (msg.what) {
                case MSG_INIT:
                    maker.initRenderer();
                    break;
                case MSG_ENCODE:
                    if (makerRef.get() != null) {
                        // Makers share the frame cache folder and its palette, and each clears the
                        // folder when done, so one encodes at a time.
                        synchronized (GifMaker.class) {
                            maker.saveFrames();
                        }
                    }
                    break;
                case MSG_RELEASE:
                    maker.releaseResources();
                    break;
            }
        }
    }

    /**
     * 保存bitmap帧
     */
    private static class SaveBitmapTask implements Runnable {

        private Bitmap target;
        private Bitmap overlay;
        private Paint paint;
        private String baseName;
        private int frameIndex;
        private CountDownLatch latch;

        public SaveBitmapTask(Bitmap target, Bitmap overlay, Paint paint, String baseName, int frameIndex, CountDownLatch latch) {
            this.target = target;
            this.baseName = baseName;
            this.frameIndex = frameIndex;
            this.latch = latch;
            this.overlay = overlay;
            this.paint = paint;
        }

        @Override
        public void run() {
            // Locale.ENGLISH keeps ASCII digits in "_%04d", so the name matches the pattern that
            // saveFrames hands to FfmpegHelper.
            String saveFilePath = FfmpegHelper.getCacheDir() + File.separator + baseName
                    + String.format(Locale.ENGLISH, "_%04d", frameIndex) + ".PNG";

            if (overlay != null) {
                Canvas canvas = new Canvas(target); /*将目标帧与叠加图绘制到一个画布上*/
                // Turns on anti-aliasing and bitmap filtering for the overlay draw, so the scaled
                // overlay is smoothed.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                // Stretches the whole overlay over the whole frame, whatever their sizes. Only the
                // frame copy is drawn into; the overlay and paint are shared by all tasks.
                canvas.drawBitmap(overlay, new Rect(0, 0, overlay.getWidth(), overlay.getHeight()),
                        new Rect(0, 0, target.getWidth(), target.getHeight()), paint);
            }
            BitmapUtils.saveBitmap(target, saveFilePath); /* 导出到文件 */
            Logger.error("SaveBitmapTask", saveFilePath + " is saved...");
            // Counted down only after the save returns, so saveFrames waits for the file.
            latch.countDown();
        }
    }
}
