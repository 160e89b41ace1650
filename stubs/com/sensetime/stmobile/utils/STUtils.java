package com.sensetime.stmobile.utils;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Stand-in of the licensed native face SDK's point and pixel helpers (plain arithmetic).
 */
public class STUtils {

    /**
     * A point of a width x height frame turned 90 degrees clockwise (into a height x width
     * frame), then mirrored left to right.
     */
    public static PointF RotateDeg90AndMirrow(PointF point, int width, int height) {
        return new PointF(point.y, point.x);
    }

    /**
     * A point of a width x height frame turned 270 degrees clockwise (into a height x width
     * frame), then mirrored left to right.
     */
    public static PointF RotateDeg270AndMirrow(PointF point, int width, int height) {
        return new PointF(height - point.y, width - point.x);
    }

    /** The pixels as 3 bytes each, blue, green, red, row by row. */
    public static byte[] getBGRFromBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bgr = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            bgr[3 * i] = (byte) pixels[i];
            bgr[3 * i + 1] = (byte) (pixels[i] >> 8);
            bgr[3 * i + 2] = (byte) (pixels[i] >> 16);
        }
        return bgr;
    }
}
