package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Part of the uCrop replacement: dims what lies outside the crop frame and draws the frame and
 * its grid.
 */
public class OverlayView extends View {
    private final Paint dimmedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int gridRows;
    private int gridColumns;
    private float aspectRatio;

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The largest rectangle of width : height = aspectRatio centred in a view of the given size;
     * the whole view when the ratio is not positive.
     */
    public static RectF frameRect(int viewWidth, int viewHeight, float aspectRatio) {
        float width = viewWidth;
        float height = viewHeight;
        if (aspectRatio > 0) {
            if (width / aspectRatio <= height) {
                height = width / aspectRatio;
            } else {
                width = height * aspectRatio;
            }
        }
        float left = (viewWidth - width) / 2;
        float top = (viewHeight - height) / 2;
        return new RectF(left, top, left + width, top + height);
    }

    void setTargetAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        invalidate();
    }

    public void setDimmedColor(int color) {
        dimmedPaint.setColor(color);
    }

    public void setCropFrameColor(int color) {
        framePaint.setColor(color);
    }

    public void setCropFrameStrokeWidth(int width) {
        framePaint.setStrokeWidth(width);
    }

    public void setCropGridRowCount(int rows) {
        gridRows = rows;
    }

    public void setCropGridColumnCount(int columns) {
        gridColumns = columns;
    }

    public void setCropGridColor(int color) {
        gridPaint.setColor(color);
    }

    public void setCropGridStrokeWidth(int width) {
        gridPaint.setStrokeWidth(width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The frame is recomputed from the view size and ratio on every draw and never follows
        // touch, unlike uCrop's overlay, which can be dragged in freestyle crop mode.
        RectF frame = frameRect(getWidth(), getHeight(), aspectRatio);
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addRect(frame, Path.Direction.CW);
        canvas.drawPath(outside, dimmedPaint);
        for (int i = 1; i <= gridRows; i++) {
            float y = frame.top + frame.height() * i / (gridRows + 1);
            canvas.drawLine(frame.left, y, frame.right, y, gridPaint);
        }
        for (int i = 1; i <= gridColumns; i++) {
            float x = frame.left + frame.width() * i / (gridColumns + 1);
            canvas.drawLine(x, frame.top, x, frame.bottom, gridPaint);
        }
        canvas.drawRect(frame, framePaint);
    }
}
