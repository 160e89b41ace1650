package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Part of the uCrop replacement: the image under the crop frame. Dragging moves it, pinching
 * scales it (when enabled), and it always covers the frame; the crop is what the frame shows.
 * Rotation is not offered.
 */
public class GestureCropImageView extends TransformImageView {
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector moveDetector;
    OverlayView overlay;
    private float targetAspectRatio;
    private float maxScaleMultiplier = 10f;
    private int maxResultWidth;
    private int maxResultHeight;
    private boolean scaleEnabled = true;

    public GestureCropImageView(Context context) {
        this(context, null);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        moveDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                offsetX -= dx;
                offsetY -= dy;
                wrapCropBounds();
                return true;
            }
        });
    }

    /** Forgets the current image's placement before a new image loads. */
    public void f() {
        scale = 1f;
        offsetX = 0;
        offsetY = 0;
    }

    public void setMaxScaleMultiplier(float maxScaleMultiplier) {
        this.maxScaleMultiplier = maxScaleMultiplier;
    }

    /** The image moves into place at once; no animation is played. */
    public void setImageToWrapCropBoundsAnimDuration(long duration) {
    }

    /** Width : height of the frame; 0 or less takes the image's own. */
    public void setTargetAspectRatio(float targetAspectRatio) {
        this.targetAspectRatio = targetAspectRatio;
        fitToFrame();
    }

    public void setMaxResultImageSizeX(int maxResultWidth) {
        this.maxResultWidth = maxResultWidth;
    }

    public void setMaxResultImageSizeY(int maxResultHeight) {
        this.maxResultHeight = maxResultHeight;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    /** Rotation is not offered, whatever is asked. */
    public void setRotateEnabled(boolean rotateEnabled) {
    }

    private RectF getCropRect() {
        float ratio = targetAspectRatio > 0 || bitmap == null ? targetAspectRatio
                : (float) bitmap.getWidth() / bitmap.getHeight();
        if (overlay != null) {
            overlay.setTargetAspectRatio(ratio);
        }
        return OverlayView.frameRect(getWidth(), getHeight(), ratio);
    }

    private float minScale() {
        RectF frame = getCropRect();
        return Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
    }

    /** Scales by factor around (focusX, focusY), between the frame-filling and max scale. */
    private void zoomBy(float factor, float focusX, float focusY) {
        if (bitmap == null) {
            return;
        }
        float min = minScale();
        float newScale = Math.max(min, Math.min(scale * factor, min * maxScaleMultiplier));
        offsetX = focusX - (focusX - offsetX) * newScale / scale;
        offsetY = focusY - (focusY - offsetY) * newScale / scale;
        scale = newScale;
        wrapCropBounds();
        if (listener != null) {
            listener.a(scale);
        }
    }

    @Override
    protected void onImageLoaded() {
        fitToFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToFrame();
    }

    /** The smallest scale that covers the frame, centred on it. */
    private void fitToFrame() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF frame = getCropRect();
        scale = minScale();
        offsetX = frame.centerX() - bitmap.getWidth() * scale / 2;
        offsetY = frame.centerY() - bitmap.getHeight() * scale / 2;
        applyTransform();
    }

    /** Moves the image back so that it covers the frame. */
    private void wrapCropBounds() {
        RectF frame = getCropRect();
        offsetX = Math.max(frame.right - bitmap.getWidth() * scale, Math.min(offsetX, frame.left));
        offsetY = Math.max(frame.bottom - bitmap.getHeight() * scale, Math.min(offsetY, frame.top));
        applyTransform();
    }

    /** The part of the loaded image that the frame shows, in its pixels. */
    private Rect getCropSourceRect() {
        RectF frame = getCropRect();
        int left = Math.max(0, Math.round((frame.left - offsetX) / scale));
        int top = Math.max(0, Math.round((frame.top - offsetY) / scale));
        int right = Math.min(bitmap.getWidth(), Math.round((frame.right - offsetX) / scale));
        int bottom = Math.min(bitmap.getHeight(), Math.round((frame.bottom - offsetY) / scale));
        return new Rect(left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        if (scaleEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        moveDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Crops what the frame shows (no larger than the maximum result size, when one is set),
     * saves it to the output file and tells the callback.
     */
    public void a(Bitmap.CompressFormat format, int quality, com.yalantis.ucrop.a.a callback) {
        if (bitmap == null) {
            callback.a(new IllegalStateException("no image loaded"));
            return;
        }
        Rect source = getCropSourceRect();
        Bitmap cropped = Bitmap.createBitmap(bitmap, source.left, source.top, source.width(), source.height());
        if (maxResultWidth > 0 && maxResultHeight > 0
                && (cropped.getWidth() > maxResultWidth || cropped.getHeight() > maxResultHeight)) {
            float factor = Math.min((float) maxResultWidth / cropped.getWidth(),
                    (float) maxResultHeight / cropped.getHeight());
            cropped = Bitmap.createScaledBitmap(cropped, Math.round(cropped.getWidth() * factor),
                    Math.round(cropped.getHeight() * factor), true);
        }
        try (OutputStream out = new FileOutputStream(outputUri.getPath())) {
            cropped.compress(format, quality, out);
        } catch (IOException e) {
            callback.a(e);
            return;
        }
        callback.a(Uri.fromFile(new java.io.File(outputUri.getPath())), source.left, source.top,
                cropped.getWidth(), cropped.getHeight());
    }
}
