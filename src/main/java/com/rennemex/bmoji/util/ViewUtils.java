/*
 * Scales a bitmap into a fixed-size canvas, and dims or restores views by setting a drawable's
 * alpha to 127 or 255.
 */
package com.rennemex.bmoji.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewUtils {

    /**
     * Draws origin scaled by ratio, with its top-left at (x, y), on a new transparent w by h
     * bitmap, and anything outside is cut off. Example: a 100x50 image with ratio 2 at (10, 0)
     * covers (10,0)-(210,100), so with w 150 only 140 columns are kept.
     */
    public static Bitmap scaleBitmap(Bitmap origin, float ratio, int x, int y, int w, int h) {
        Bitmap newBM = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newBM);
        Rect from = new Rect(0, 0, origin.getWidth(), origin.getHeight());
        Rect to = new Rect(x, y, x + (int) (origin.getWidth() * ratio), y + (int) (origin.getHeight() * ratio));
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setAntiAlias(true);
        cv.drawBitmap(origin, from, to, p);
        return newBM;
    }

    public static void dimImageView(ImageView iv) {
        // The image drawable is used when one is set; otherwise the background is used.
        Drawable drawable = iv.getDrawable();
        if (drawable == null) {
            drawable = iv.getBackground();
        }
        if (drawable != null) {
            drawable.setAlpha(127);
        }
    }

    public static void restoreImageView(ImageView iv) {
        Drawable drawable = iv.getDrawable();
        if (drawable == null) {
            drawable = iv.getBackground();
        }
        if (drawable != null) {
            drawable.setAlpha(255);
        }
    }

    public static void dimTextView(TextView iv) {
        // Only the background is changed; compound drawables and text colour keep their alpha.
        Drawable drawable = iv.getBackground();
        if (drawable != null) {
            drawable.setAlpha(127);
        }
    }

    public static void restoreTextView(TextView iv) {
        Drawable drawable = iv.getBackground();
        if (drawable != null) {
            drawable.setAlpha(255);
        }
    }
}
