package com.rennemex.bmoji.activity.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.rennemex.bmimage.sticker.StickerItem;
import com.rennemex.bmimage.sticker.StickerLoader;
import com.rennemex.bmimage.sticker.StickerPackage;
import com.rennemex.bmoji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmojiStickerTestActivityTest {

    @Test
    public void theTwoButtonsLoadBothPackagesIntoOneMergedPackage() throws Exception {
        EmojiStickerTestActivity activity = Robolectric.buildActivity(EmojiStickerTestActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.emoji_giv));

        activity.findViewById(R.id.btnEye).performClick();
        activity.findViewById(R.id.btnNoise).performClick();

        StickerLoader loader = ReflectionHelpers.getField(activity, "stickerManager");
        StickerPackage merged = null;
        for (int i = 0; i < 200 && (merged == null || merged.items == null || merged.items.size() < 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            merged = loader.getCurrentPackage();
        }
        assertNotNull(merged);
        List<String> folders = new ArrayList<>();
        for (StickerItem item : merged.items) {
            folders.add(item.folder);
        }
        assertTrue(folders.contains("sparkle") && folders.contains("banner"));
        assertEquals(12, merged.frames);
        assertEquals(800, merged.totalDuration, 0);
        // The template took both packages' fragment code in place of its mark.
        assertTrue(merged.fshContent.contains("eyeRadius") && merged.fshContent.contains("noseRadius"));
        assertTrue(merged.fshContent.contains("gl_FragColor"));
        assertFalse(merged.fshContent.contains("//content"));
        assertEquals("emojiStickers/diy_face_normal.png", merged.getiConFaceResName());
        assertEquals(2, merged.getiConResNameList().size());

        // The frames of an item are listed from its asset folder and decoded on demand.
        StickerItem item = merged.items.get(0);
        item.setCurrentFrameIndex(item.frames - 1);
        Bitmap frame = item.getCurrentBitmap();
        assertNotNull(frame);
        assertEquals(item.width, frame.getWidth());
        assertEquals(item.height, frame.getHeight());
    }
}
