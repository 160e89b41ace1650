package com.rennemex.bmimage.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.PointF;

import com.rennemex.bmimage.stickerfilter.StickerFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class StickerRulesTest {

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
    public void mergeKeepsTheLongestTimingAndAFacePackagesIconAsTheFace() {
        ConcurrentHashMap<String, EmojiStickerPackage> packages = new ConcurrentHashMap<>();
        packages.put("p/a", pkg("p/a", "a", true, 10, 500, item(0, 1, 500)));
        packages.put("p/b", pkg("p/b", "b", false, 24, 1200, item(0, 2, 600), item(0, 3, 400)));

        StickerPackage merged = new StickerPackageMerger().mergePackages(packages, "shader");

        assertEquals(24, merged.frames);
        assertEquals(1200, merged.totalDuration, 0);
        assertEquals("p/a/a.png", merged.getiConFaceResName());
        assertEquals(Arrays.asList("p/b/b.png"), merged.getiConResNameList());

        StickerPackage empty = new StickerPackageMerger().mergePackages(new ConcurrentHashMap<String, EmojiStickerPackage>(), "shader");
        assertNull(empty.items);
        assertNull(empty.getiConFaceResName());
    }

    @Test
    public void stickerFramesFollowTheLoopedPackageTime() {
        StickerItem animated = item(100, 4, 100);
        StickerItem still = item(0, 1, 1000);
        StickerPackage p = pkg("p", "i", false, 10, 1000, animated, still);
        PointF[] points = new PointF[106];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(0.3f + i * 0.004f, 0.5f);
        }
        StickerFilter filter = new StickerFilter(p, points, false, false);

        filter.setTime(350);
        assertEquals("no frames before the filter is set up", -1, animated.getCurrentFrameIndex());

        filter.init();
        filter.onOutputSizeChanged(240, 240);
        filter.setTime(50);
        assertEquals("before its start time", -1, animated.getCurrentFrameIndex());
        assertEquals(0, still.getCurrentFrameIndex());
        filter.setTime(150);
        assertEquals("an animation starts on its first frame", 0, animated.getCurrentFrameIndex());
        filter.setTime(350);
        assertEquals(2, animated.getCurrentFrameIndex());
        filter.setTime(1450);
        assertEquals("the time wraps at the package duration", 3, animated.getCurrentFrameIndex());
        filter.setTime(650);
        assertEquals("after its last frame", -1, animated.getCurrentFrameIndex());
    }
}
