/*
 * Draws text with an outline by keeping a second, unattached AppCompatTextView whose paint strokes
 * the glyphs, and painting it under this view's normal fill text. Each override mirrors layout
 * params, measuring and layout into that copy so both texts share one size, and onMeasure copies
 * the current text across.
 */
package com.rennemex.bmoji.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.rennemex.bmoji.R;

/**
 *
 * 嵌套一个textview，设置字体边框
 *
 */
public class StrokeTextView extends AppCompatTextView{

	/**
	 * Created in every constructor with the same attributes as this view, before initStroke styles
	 * its paint; it has no parent, so this view drives its measure, layout and draw.
	 */
	private AppCompatTextView strokeView = null;

	public StrokeTextView(Context context)
	{
		super(context);
		strokeView = new AppCompatTextView(context);
		initStroke(context, null, 0);
	}

	public StrokeTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		strokeView = new AppCompatTextView(context, attrs);
		initStroke(context, attrs, 0);
	}

	public StrokeTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		strokeView = new AppCompatTextView(context, attrs, defStyle);
		initStroke(context, attrs, defStyle);
	}

	public void initStroke(Context context, AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			applyStrokeAttrs(context, attrs, defStyle);
		}
	}

	private void applyStrokeAttrs(Context context, AttributeSet attrs, int defStyle) {
		// Index 0 of the styleable is read as the stroke width, default 1.0, and index 1 as the
		// stroke color, defaulting to the parsed literal.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextViewAttributes, defStyle, 0);
		float strokeWidth = a.getFloat(0, 1.0f);
		int strokeColor = a.getColor(1, Color.parseColor("#CC000000"));
		TextPaint tp = strokeView.getPaint();
		tp.setStrokeWidth(strokeWidth);
		tp.setStyle(Paint.Style.STROKE);
		strokeView.setTextColor(strokeColor);
		// Gravity is copied once here, so a later setGravity on this view does not reach the
		// outline copy.
		strokeView.setGravity(getGravity());
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		super.setLayoutParams(params);
		strokeView.setLayoutParams(params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		CharSequence t = strokeView.getText();
		// Copies the text only when it differs, then requests a redraw so the outline matches text
		// set since the last pass.
		if (t == null || !t.equals(getText())) {
			strokeView.setText(getText());
			postInvalidate();
		}
		// Measured with the same specs so the outline copy gets the same size as this view.
		strokeView.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Without a parent the copy's left and top do not shift its drawing; they only give it
		// this view's size.
		strokeView.layout(left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The stroke is drawn first so the fill text from super.onDraw lands on top of it.
		strokeView.draw(canvas);
		super.onDraw(canvas);
	}
}
