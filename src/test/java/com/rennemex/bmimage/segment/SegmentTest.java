package com.rennemex.bmimage.segment;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.rennemex.bmoji.utils.BitmapUtils;
import com.sensetime.stmobile.model.STMobile106;
import com.sensetime.stmobile.model.STPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The native library loads into one Robolectric sandbox per JVM: every test that reaches Segment
// runs in the NATIVE graphics mode.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SegmentTest {

    @Test
    public void scaleBitmapGivesTheAskedSizeWithThePhotosContent() {
        // The left half is red and the right half blue. Scaling 300 to 240 puts the split at x =
        // 120, so the checked pixels stay well away from it.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        new Canvas(photo).drawRect(150, 0, 300, 200, paint);

        Bitmap scaled = BitmapUtils.scaleBitmap(photo, 240, 240);

        assertEquals(240, scaled.getWidth());
        assertEquals(240, scaled.getHeight());
        assertEquals(Color.RED, scaled.getPixel(10, 120));
        assertEquals(Color.RED, scaled.getPixel(100, 230));
        assertEquals(Color.BLUE, scaled.getPixel(140, 5));
        assertEquals(Color.BLUE, scaled.getPixel(230, 120));

        // The same photo kept in RGB_565, two bytes a pixel.
        scaled = BitmapUtils.scaleBitmap(photo.copy(Bitmap.Config.RGB_565, false), 240, 240);
        assertEquals(Color.RED, scaled.getPixel(10, 120));
        assertEquals(Color.BLUE, scaled.getPixel(230, 120));
    }

    @Test
    public void theFaceOutlineCutsThePhotoOntoTheBackground() {
        // Contour 0..32 along the jaw (a half circle below y = 100), brows 33..42 at y = 90.
        STPoint[] points = new STPoint[106];
        // Points not set below sit at (100, 120), inside the jaw, so they do not widen the
        // outline.
        for (int i = 0; i < points.length; i++) {
            points[i] = new STPoint(100, 120);
        }
        for (int i = 0; i <= 32; i++) {
            // a runs from 0 to pi: point 0 is at (40, 100), point 16 at (100, 170) and point 32 at
            // (160, 100).
            double a = Math.PI * i / 32;
            points[i] = new STPoint((float) (100 - 60 * Math.cos(a)), (float) (100 + 70 * Math.sin(a)));
        }
        for (int i = 33; i <= 42; i++) {
            // The brows run from x = 55 to x = 145.
            points[i] = new STPoint(55 + (i - 33) * 10, 90);
        }
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Bitmap background = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.BLUE);
        FaceSegmenter segmenter = new FaceSegmenter(null);

        Bitmap mask = segmenter.createFaceMarkers(photo, new STMobile106(points, 0));
        Bitmap result = segmenter.composeBackground(mask, photo, background);

        assertEquals(200, result.getWidth());
        // (100, 130) lies inside the jaw.
        assertEquals(Color.RED, result.getPixel(100, 130));
        // The forehead above the brows belongs to the face.
        assertEquals(Color.RED, result.getPixel(100, 75));
        // (100, 195) is below the bottom of the jaw at y = 170.
        assertEquals(Color.BLUE, result.getPixel(100, 195));
        assertEquals(Color.BLUE, result.getPixel(5, 5));
        // (190, 100) is right of the outline's widest point at x = 160.
        assertEquals(Color.BLUE, result.getPixel(190, 100));
    }
}
