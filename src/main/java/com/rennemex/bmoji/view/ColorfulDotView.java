package com.rennemex.bmoji.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round colour dot; the selected one is larger and ringed in white.
 */
public class ColorfulDotView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;

    public ColorfulDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The white ring spans 0.85 to 1.0 of the radius and the dark band 0.7 to 0.85; the colour
        // fills 0.7 when selected, 0.5 otherwise.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Circles are drawn largest first, so each smaller one covers the middle of the one
        // before.
        if (isSelected()) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(cx, cy, radius * 0.85f, paint);
        }
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius * (isSelected() ? 0.7f : 0.5f), paint);
    }
}
