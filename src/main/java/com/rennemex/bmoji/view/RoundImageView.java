/*
 * Draws a bitmap drawable as a circle: onDraw builds a circular cut-out of the bitmap over a
 * shadow disc, then scales the result to fill the view. Null and nine-patch drawables, and any
 * exception during this work, such as a drawable that is not a BitmapDrawable failing the cast,
 * fall back to ImageView's own drawing. New bitmaps are allocated on every draw.
 */
package com.rennemex.bmoji.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView {
    /**
     * A semi-transparent black disc drawn behind the cut-out, while borderColor outlines it.
     */
    private int shadowColor = 0x99000000;
    private int borderColor = Color.WHITE;

    final Rect srcRect = new Rect();
    final Rect dstRect = new Rect();
    private Paint bitmapPaint = new Paint();
    private Paint ringPaint;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setFilterBitmap(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if (drawable == null || (drawable instanceof NinePatchDrawable)) {
            super.onDraw(canvas);
            return;
        }
        try {
            Bitmap b = ((BitmapDrawable) drawable).getBitmap();
            Bitmap roundBitmap = makeRoundBitmap(b);

            srcRect.set(0, 0, roundBitmap.getWidth(), roundBitmap.getHeight());
            // dstRect covers the whole view, so the round image stretches to the view's aspect
            // ratio instead of following a scale type.
            dstRect.set(0, 0, getWidth(), getHeight());

            // makeRoundBitmap leaves a SRC_IN transfer mode on bitmapPaint, so it is cleared
            // before this draw and before the next mask, which needs a plain paint.
            bitmapPaint.reset();
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            canvas.drawBitmap(roundBitmap, srcRect, dstRect, bitmapPaint);
        } catch (Exception e) {
            super.onDraw(canvas);
        }
    }

    private Bitmap makeRoundBitmap(Bitmap b) {
        Bitmap roundBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tmpCanvas = new Canvas(roundBitmap);

        Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
        Rect dst = new Rect(0, 0, roundBitmap.getWidth(), roundBitmap.getHeight());

        // Clip the source bitmap to a circle.
        tmpCanvas.drawARGB(0, 0, 0, 0);
        // Centre and radius both come from the width, so the circle fits exactly only in a square
        // bitmap; a 200×100 bitmap gets centre (100,100) and radius 100.
        tmpCanvas.drawCircle(roundBitmap.getWidth() / 2, roundBitmap.getWidth() / 2, roundBitmap.getWidth() / 2, bitmapPaint);
        // SRC_IN keeps bitmap pixels only where the circle was drawn, which yields the circular
        // cut-out.
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        tmpCanvas.drawBitmap(b, src, dst, bitmapPaint);

        // ringBitmap has the same size as the source, so the offset rectangle below works out to
        // (0,0) at full size.
        Bitmap ringBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas ringTmpCanvas = new Canvas(ringBitmap);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(borderColor);
        // Drawn in order: a hairline outline in borderColor (the stroke width is never set), a
        // filled shadow disc, then the cut-out, so the shadow shows only where the image is
        // transparent.
        ringTmpCanvas.drawCircle(ringBitmap.getWidth() / 2, ringBitmap.getWidth() / 2,
                ringBitmap.getWidth() / 2, ringPaint);
        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setColor(shadowColor);
        ringTmpCanvas.drawCircle(ringBitmap.getWidth() / 2, ringBitmap.getWidth() / 2,
                ringBitmap.getWidth() / 2, ringPaint);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringTmpCanvas.drawBitmap(roundBitmap, dst,
                new Rect((ringBitmap.getWidth() - roundBitmap.getWidth()) / 2,
                        (ringBitmap.getHeight() - roundBitmap.getHeight()) / 2,
                        (ringBitmap.getWidth() - roundBitmap.getWidth()) / 2 +
                                roundBitmap.getWidth(),
                        (ringBitmap.getHeight() - roundBitmap.getHeight()) / 2 +
                                roundBitmap.getHeight()), ringPaint);

        // The intermediate bitmap is freed once it has been drawn into ringBitmap, which is what
        // onDraw receives.
        roundBitmap.recycle();
        return ringBitmap;
    }
}
