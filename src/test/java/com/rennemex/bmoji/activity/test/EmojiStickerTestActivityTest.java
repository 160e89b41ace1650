package com.rennemex.bmoji.activity.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.rennemex.bmimage.sticker.BitmapCallback;
import com.rennemex.bmimage.sticker.StickerItem;
import com.rennemex.bmimage.sticker.StickerLoader;
import com.rennemex.bmimage.sticker.StickerPackage;
import com.rennemex.bmoji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiStickerTestActivityTest {

    @Test
    public void theTwoButtonsLoadBothPackagesIntoOneMergedPackage() throws Exception {
        EmojiStickerTestActivity activity = Robolectric.buildActivity(EmojiStickerTestActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.emoji_giv));

        activity.findViewById(R.id.btnEye).performClick();
        activity.findViewById(R.id.btnNoise).performClick();

        // stickerLoader is a private field read by reflection, so renaming it breaks this test
        // only at run time.
        StickerLoader loader = ReflectionHelpers.getField(activity, "stickerLoader");
        StickerPackage merged = null;
        // Loading finishes off the main thread. Poll up to 200 × 50 ms = 10 s, idling the main
        // looper so posted results land, until the merged package holds at least two items.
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
        assertEquals("emojiStickers/diy_face_normal.png", merged.getIconFaceResName());
        assertEquals(2, merged.getIconResNameList().size());

        // The frames of an item are listed from its asset folder and decoded on demand.
        StickerItem item = merged.items.get(0);
        // The last index is frames - 1. Decoding it checks that the listed frames reach the end
        // and that their size matches the item's.
        item.setCurrentFrameIndex(item.frames - 1);
        Bitmap frame = item.getCurrentBitmap();
        assertNotNull(frame);
        assertEquals(item.width, frame.getWidth());
        assertEquals(item.height, frame.getHeight());

        // The package icon: the default face with each package's icon drawn over it.
        final AtomicReference<Bitmap> icon = new AtomicReference<>();
        merged.createEmojiIconAsync(activity, new BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                icon.set(bitmap);
            }

            @Override
            public void onError(int errorCode) {
            }
        });
        // This is the same bounded wait as above, about 10 s at most.
        for (int i = 0; i < 200 && icon.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the callback never came, icon.get() is null and getPixel throws instead of failing an
        // assertion.
        assertEquals(Color.rgb(255, 204, 0), icon.get().getPixel(32, 8));
        assertEquals(Color.rgb(0, 200, 255), icon.get().getPixel(20, 25));
        assertEquals(Color.rgb(230, 0, 160), icon.get().getPixel(32, 40));
    }
}
