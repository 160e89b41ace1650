package com.rennemex.bmoji.view.stickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import com.rennemex.bmoji.view.EMEditText;

/**
 * A caption: the text laid out within the width of its bounds, in the font style (0 thin,
 * 1 normal, 2 bold) and colour given. Its size shrinks down to the minimum text size when the
 * text is taller than the bounds. Changes show after refresh().
 */
public class TextSticker extends Sticker {
    private final Context context;
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private StaticLayout layout;
    private String text = "";
    private float textSize;
    private float minTextSize;
    private int textColor = Color.WHITE;
    private int fontStyle = 1;

    public TextSticker(Context context) {
        this.context = context;
    }

    private float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Stored in pixels from sp, so the display's font scale applies; size changes do not count as
     * changes.
     */
    public void setTextSize(float size) {
        textSize = spToPx(size);
    }

    public void setMinTextSize(float size) {
        minTextSize = spToPx(size);
    }

    public void setTextColor(int color) {
        // Only a real change is counted, so setting the same colour keeps StickerView's seed.
        if (color != textColor) {
            changes++;
        }
        textColor = color;
        paint.setColor(color);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setFontStyle(int style) {
        if (style != fontStyle) {
            changes++;
        }
        fontStyle = style;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public void setText(String text) {
        // text must not be null.
        if (!text.equals(this.text)) {
            changes++;
        }
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setBounds(Rect rect) {
        bounds.set(rect);
    }

    /**
     * True while the sticker is shown in a StickerView.
     */
    public boolean hasContent() {
        return added;
    }

    public void refresh() {
        paint.setColor(textColor);
        paint.setTypeface(EMEditText.getTypeface(fontStyle));
        float size = textSize;
        // Tries the full size, then one pixel smaller each round, until the layout fits the
        // bounds' height or the next size is under the minimum; the last layout is kept even if
        // still too tall. With 40 and minimum 30 it tries 40 down to 30 at most.
        do {
            paint.setTextSize(size);
            // The text's own width, capped at the bounds, so short captions are not padded and
            // long ones wrap; empty text still gets width 1.
            int width = (int) Math.ceil(Math.min(bounds.width(), Layout.getDesiredWidth(text, paint)));
            layout = new StaticLayout(text, paint, Math.max(width, 1), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            size--;
        } while (layout.getHeight() > bounds.height() && size >= minTextSize);
    }

    @Override
    public int getWidth() {
        // 0 until the first refresh, so a sticker added before it is placed as a point.
        return layout == null ? 0 : layout.getWidth();
    }

    @Override
    public int getHeight() {
        return layout == null ? 0 : layout.getHeight();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (layout != null) {
            paint.setColor(textColor);
            layout.draw(canvas);
        }
    }
}
