package com.rennemex.bmimage.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;

import com.rennemex.bmimage.stickerfilter.StickerFilter;
import com.rennemex.bmimage.stickerfilter.StickerFilterGroup;
import com.rennemex.bmoji.facetrack.BehindLicence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StickerRulesTest {

    /**
     * An item of type 1, aligned at 4, 10 by 10 pixels, timed only by the arguments.
     */
    private static StickerItem item(double startTime, int frames, float frameDuration) {
        StickerItem item = new StickerItem();
        item.type = 1;
        item.alignPos = 4;
        item.folder = "f";
        item.width = 10;
        item.height = 10;
        item.startTime = startTime;
        item.frames = frames;
        item.frameDuration = frameDuration;
        return item;
    }

    private static EmojiStickerPackage pkg(String root, String icon, boolean face, int frames, double duration, StickerItem... items) {
        EmojiStickerPackage p = new EmojiStickerPackage();
        p.setRootPath(root);
        p.icon = icon;
        p.isFace = face;
        p.frames = frames;
        p.totalDuration = duration;
        p.items = new ArrayList<>(Arrays.asList(items));
        return p;
    }

    @Test
    public void mergeKeepsTheLongestTimingAndAFacePackagesIconAsTheFace() throws Exception {
        ConcurrentHashMap<String, EmojiStickerPackage> packages = new ConcurrentHashMap<>();
        // Package a is a face package with 10 frames over 500 ms. Package b is not a face package
        // and has 24 frames over 1200 ms. The merge must take the larger values, 24 and 1200.
        packages.put("p/a", pkg("p/a", "a", true, 10, 500, item(0, 1, 500)));
        packages.put("p/b", pkg("p/b", "b", false, 24, 1200, item(0, 2, 600), item(0, 3, 400)));

        StickerPackage merged = new StickerPackageMerger().mergePackages(packages, "shader");

        assertEquals(24, merged.frames);
        assertEquals(1200, merged.totalDuration, 0);
        // Icons resolve to root/icon.png. The face package's icon becomes the face icon, and only
        // the other icons are listed.
        assertEquals("p/a/a.png", merged.getIconFaceResName());
        assertEquals(Arrays.asList("p/b/b.png"), merged.getIconResNameList());

        // The face package's icon p/a/a.png is missing: the error is told once, on the main thread.
        final List<Thread> errors = new CopyOnWriteArrayList<>();
        merged.createEmojiIconAsync(RuntimeEnvironment.getApplication(), new BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
            }

            @Override
            public void onError(int errorCode) {
                errors.add(Thread.currentThread());
            }
        });
        // The callback runs after createEmojiIconAsync returns, so the test waits for the error.
        BehindLicence.waitFor(() -> !errors.isEmpty());
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), errors);

        // Merging no packages leaves items and the face icon null, not empty.
        StickerPackage empty = new StickerPackageMerger().mergePackages(new ConcurrentHashMap<String, EmojiStickerPackage>(), "shader");
        assertNull(empty.items);
        assertNull(empty.getIconFaceResName());
    }

    @Test
    public void stickerFramesFollowTheLoopedPackageTime() {
        // The animated item starts at 100 ms and has 4 frames of 100 ms, so it shows from 100 to
        // 500 ms. The still item has one frame lasting 1000 ms from 0.
        StickerItem animated = item(100, 4, 100);
        StickerItem still = item(0, 1, 1000);
        StickerPackage p = pkg("p", "i", false, 10, 1000, animated, still);
        // 106 landmark points spread along one line in normalized coordinates.
        PointF[] points = new PointF[106];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(0.3f + i * 0.004f, 0.5f);
        }
        StickerFilter filter = new StickerFilter(p, points, false, false);

        filter.setTime(350);
        assertEquals("no frames before the filter is set up", -1, animated.getCurrentFrameIndex());

        // Frame indexes change only after init and onOutputSizeChanged.
        filter.init();
        filter.onOutputSizeChanged(240, 240);
        filter.setTime(50);
        assertEquals("before its start time", -1, animated.getCurrentFrameIndex());
        // The still item starts at 0, so it is on frame 0 at 50 ms.
        assertEquals(0, still.getCurrentFrameIndex());
        filter.setTime(150);
        assertEquals("an animation starts on its first frame", 0, animated.getCurrentFrameIndex());
        // (350 - 100) / 100 = 2.
        filter.setTime(350);
        assertEquals(2, animated.getCurrentFrameIndex());
        // 1450 wraps to 450 in the 1000 ms package, and (450 - 100) / 100 = 3.
        filter.setTime(1450);
        assertEquals("the time wraps at the package duration", 3, animated.getCurrentFrameIndex());
        // 650 ms is past the animation's end at 500 ms.
        filter.setTime(650);
        assertEquals("after its last frame", -1, animated.getCurrentFrameIndex());
    }

    @Test
    public void aPackageOnDiskLoadsItsFramesAndFiltersOrReportsABadMetaFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StickerPackageReader.setContext(app);
        // Frame 0 of folder f is a 10 by 10 PNG under shared in the cache. The first item points
        // at shared through rootFolder.
        File frames = new File(app.getCacheDir(), "shared/f");
        frames.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(frames, "0.png"))) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The first item's frames are under its own root folder; the second item has no folder.
        Object[] read = readPackage(app, "{\"frames\": 1, \"totalDuration\": 100, \"filters\": [\"GPUImageFilter\"], \"items\": ["
                + "{\"type\": 1, \"alignPos\": 4, \"folder\": \"f\", \"rootFolder\": \"" + frames.getParent() + "\","
                + " \"width\": 10, \"height\": 10, \"frames\": 1, \"frameDuration\": 100},"
                + "{\"type\": 1, \"alignPos\": 4, \"width\": 10, \"height\": 10, \"frames\": 1, \"frameDuration\": 100}]}");
        StickerPackage p = (StickerPackage) read[0];
        p.items.get(0).setCurrentFrameIndex(0);
        Bitmap frame = p.items.get(0).getCurrentBitmap();
        assertNotNull(frame);
        assertEquals(10, frame.getWidth());
        PointF[] points = new PointF[106];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(0.3f + i * 0.004f, 0.5f);
        }
        // The landmark filter, the named filter, the sticker filter.
        assertEquals(3, new StickerFilterGroup(p, points, true).getFilters().size());

        // A blank meta file reports -1, and JSON cut off mid-object reports -2.
        assertEquals(-1, readPackage(app, " ")[1]);
        assertEquals(-2, readPackage(app, "{\"frames\": ")[1]);
    }

    /** Reads a package from a folder holding meta.json as the editor reads a downloaded one: the package or the error code. */
    private static Object[] readPackage(Application app, String meta) throws Exception {
        File dir = new File(app.getCacheDir(), "package");
        dir.mkdirs();
        Files.write(new File(dir, "meta.json").toPath(), meta.getBytes(StandardCharsets.UTF_8));
        final Object[] result = new Object[2];
        StickerPackageReader.getInstance().readPackageAsync(dir.getPath(), false, new StickerPackageReader.ReadListener() {
            @Override
            public void onPackageLoaded(StickerPackage emojiPackageItem) {
                result[0] = emojiPackageItem;
            }

            @Override
            public void onError(int errorCode) {
                result[1] = errorCode;
            }
        });
        // Blocks until either callback has stored its result.
        BehindLicence.waitFor(() -> result[0] != null || result[1] != null);
        return result;
    }
}
