package com.rennemex.bmoji.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round toggle: a tap checks it and tells the listener; it is unchecked from code. It shows its
 * content description as its word, light on a dark filled circle when checked, dark in a dark ring
 * when not.
 */
public class CheckCircleView extends View implements View.OnClickListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;
    private CheckChangeListener listener;

    public CheckCircleView(Context context) {
        this(context, null);
    }

    public CheckCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCheckChangeListener(CheckChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike a tap, this never calls the listener.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        // A tap on a checked view does nothing, so the listener only ever hears true from a tap.
        if (!checked) {
            setChecked(true);
            if (listener != null) {
                listener.onCheckChanged(this, true);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Two pixels under half the shorter side keeps the 3-pixel stroke inside the view: a
        // 100x80 view gets radius 38, and the stroke reaches 39.5.
        float radius = Math.min(getWidth(), getHeight()) / 2f - 2;
        paint.setStrokeWidth(3);
        paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        CharSequence word = getContentDescription();
        if (word != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(checked ? Color.WHITE : Color.DKGRAY);
            // Text size and its downward shift both scale with the radius, so the word stays near
            // the centre at any view size.
            paint.setTextSize(radius * 0.6f);
            canvas.drawText(word.toString(), getWidth() / 2f, getHeight() / 2f + radius * 0.2f, paint);
        }
    }

    public interface CheckChangeListener {
        void onCheckChanged(View view, boolean isCheck);
    }
}
