/*
 * Decodes sticker bitmaps and caches one per resource id, moving animated stickers forward one
 * frame per load. Loads run on the caller's thread through getBitmap, or on a dedicated
 * HandlerThread through scheduleLoad, which drops any not-yet-run load posted for the same id.
 * frameIndexes holds the last decoded frame of each sticker, and the next load moves on from it.
 * The controller given to setController decides whether files are read from assets. loadBitmap and
 * clearCache are synchronized on the loader, so a clear waits for any decode in progress.
 */
package com.rennemex.bmoji.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.SparseArray;

import com.rennemex.bmoji.resource.BmojiResource;
import com.rennemex.bmoji.utils.BitmapUtils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StickerLoader {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built loader.
     */
    private static volatile StickerLoader instance;
    /**
     * Latest bitmap per id; it is passed as inBitmap so the next frame is decoded into the same
     * memory.
     */
    private Map<Integer, Bitmap> bitmapCache;
    /**
     * Frame index now held in bitmapCache for each id; an absent entry means nothing is decoded
     * yet, and the next load starts at frame 0.
     */
    private Map<Integer, Integer> frameIndexes;
    private Handler handler;
    private HandlerThread loaderThread;
    private Locale locale;
    /**
     * Latest task posted per id, created on first use; entries stay after their task runs.
     */
    private SparseArray<LoadTask> pendingLoads;
    private boolean clearing;
    protected StickerController controller;

    private StickerLoader() {
        initThread();
    }

    /**
     * HandlerThread.getLooper waits until the thread has prepared its looper, so the handler is
     * bound to the started thread.
     */
    protected void initThread() {
        this.locale = Locale.ENGLISH;
        this.loaderThread = new HandlerThread("StickerLoadMgr_ht");
        this.loaderThread.start();
        this.handler = new Handler(this.loaderThread.getLooper());
        this.bitmapCache = new ConcurrentHashMap<>();
        this.frameIndexes = new ConcurrentHashMap<>();
    }

    public static StickerLoader getInstance() {
        if (instance == null) {
            synchronized (StickerLoader.class) {
                if (instance == null) {
                    instance = new StickerLoader();
                }
            }
        }
        return instance;
    }

    public void setController(StickerController controller) {
        this.controller = controller;
    }

    /**
     * A single-frame sticker is decoded only if its bitmap is missing or recycled, while an
     * animated sticker moves forward one frame on every run. A task does nothing if it runs while
     * clearing is set.
     */
    public void scheduleLoad(BmojiResource sticker) {
        if (this.handler != null && sticker != null) {
            if (!(this.pendingLoads == null || this.pendingLoads.get(sticker.getId()) == null)) {
                this.handler.removeCallbacks(this.pendingLoads.get(sticker.getId()));
            }
            LoadTask loadTask = new LoadTask(sticker) {
                @Override
                public void run() {
                    try {
                        if (!(StickerLoader.this.clearing || this.sticker == null)) {
                            boolean needLoad = false;
                            if (this.sticker.getFrame() == 1) {
                                Bitmap bitmap = StickerLoader.this.bitmapCache.get(this.sticker.getId());
                                if (bitmap == null || bitmap.isRecycled()) {
                                    needLoad = true;
                                }
                            } else {
                                needLoad = true;
                            }
                            if (needLoad) {
                                StickerLoader.this.loadBitmap(this.sticker);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            if (this.pendingLoads == null) {
                this.pendingLoads = new SparseArray<>(1);
            }
            this.pendingLoads.put(sticker.getId(), loadTask);
            this.handler.post(loadTask);
        }
    }

    public Bitmap getBitmap(BmojiResource sticker) {
        if (sticker == null || this.clearing) {
            return null;
        }
        Bitmap bitmap = this.bitmapCache.get(sticker.getId());
        if (bitmap == null || bitmap.isRecycled()) {
            loadBitmap(sticker);
        }
        return this.bitmapCache.get(sticker.getId());
    }

    /**
     * The next frame index is the stored one plus one, modulo the frame count: with 3 frames and
     * no stored index, -1 gives 0, then 1, 2 and 0 again. The resource path is a format pattern
     * filled with that index. A single-frame sticker always uses index 0 and is decoded only in
     * the second block. A null decode leaves the cache and the index unchanged, so the same frame
     * is tried again.
     */
    public synchronized Bitmap loadBitmap(BmojiResource sticker) {
        int curIndex = -1;
        int nextIndex = -1;
        String framePath = null;
        Bitmap bitmap = null;
        try {
            Integer index = this.frameIndexes.get(sticker.getId());
            if (index != null) {
                curIndex = index;
            }
            int frameCount = sticker.getFrame();
            String path = sticker.getPath();
            if (frameCount != 1) {
                nextIndex = (curIndex + 1) % frameCount;
                framePath = String.format(this.locale, path, nextIndex);
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap old = this.bitmapCache.get(sticker.getId());
                if (old != null) {
                    options.inBitmap = old;
                }
                options.inMutable = true;
                bitmap = BitmapUtils.decodeBitmap(framePath, this.controller.isFromAssets(), options);
            } else {
                nextIndex = 0;
                framePath = String.format(this.locale, path, 0);
            }
            // Reached for every single-frame sticker, and as a second attempt at the same path
            // when an animated frame decoded to null.
            if (bitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap old = this.bitmapCache.get(sticker.getId());
                if (old != null) {
                    options.inBitmap = old;
                }
                options.inMutable = true;
                bitmap = BitmapUtils.decodeBitmap(framePath, this.controller.isFromAssets(), options);
            }
            if (bitmap == null) {
                return bitmap;
            }
            this.bitmapCache.put(sticker.getId(), bitmap);
            this.frameIndexes.put(sticker.getId(), nextIndex);
            return bitmap;
        } catch (Exception e) {
            // Retry without decode options
            if (!((e instanceof IllegalArgumentException) && !TextUtils.isEmpty(framePath))) {
                return bitmap;
            }
            bitmap = BitmapUtils.decodeBitmap(framePath, this.controller.isFromAssets(), null);
            if (bitmap == null) {
                return bitmap;
            }
            this.bitmapCache.put(sticker.getId(), bitmap);
            this.frameIndexes.put(sticker.getId(), nextIndex);
            return bitmap;
        }
    }

    /**
     * Returns -1 when no frame has been decoded for this sticker.
     */
    public int getFrameIndex(BmojiResource sticker) {
        Integer index = this.frameIndexes.get(sticker.getId());
        return index != null ? index : -1;
    }

    /**
     * Removing both entries makes the next load of this id start again at frame 0 with no bitmap
     * to reuse.
     */
    public void removeCached(int resId) {
        this.frameIndexes.remove(resId);
        this.bitmapCache.remove(resId);
    }

    /**
     * clearing makes getBitmap and queued loads skip work while the maps are emptied. The flag is
     * not volatile; a load already decoding finishes before the maps are emptied.
     */
    public synchronized void clearCache() {
        this.clearing = true;
        if (this.frameIndexes != null) {
            this.frameIndexes.clear();
        }
        if (this.bitmapCache != null) {
            this.bitmapCache.clear();
        }
        this.clearing = false;
    }

    /**
     * Holds the sticker for a queued load; the empty run is overridden by the task that
     * scheduleLoad builds.
     */
    private static class LoadTask implements Runnable {
        BmojiResource sticker;

        public LoadTask(BmojiResource sticker) {
            this.sticker = sticker;
        }

        @Override
        public void run() {}
    }
}
