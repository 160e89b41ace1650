/*
 * Flips an image view between two drawables from its styleable attributes every 350 ms while it is
 * visible and attached. A ToggleHandler message loop does the flipping: each handled message
 * toggles the image and posts the next one, and visibility changes and window attach and detach
 * start or clear that loop.
 */
package com.rennemex.bmoji.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.rennemex.bmoji.R;

import java.lang.ref.WeakReference;

/**
 * 可见时在两张图片之间交替切换
 */
public class SwitchImageView extends AppCompatImageView{

    private Drawable firstDrawable;
    private Drawable secondDrawable;

    /**
     * Runs on the looper of the thread that builds the view and holds it weakly; the loop ends
     * once the view is collected or message 0 is removed.
     */
    private ToggleHandler switchHandler = new ToggleHandler(new WeakReference<SwitchImageView>(this));

    public SwitchImageView(Context context) {
        this(context, null);
    }

    public SwitchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Index 0 and 1 of the styleable give the first and second drawable; the array is recycled
        // once both are read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwitchImageView);

        firstDrawable = typedArray.getDrawable(0);
        secondDrawable = typedArray.getDrawable(1);

        typedArray.recycle();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any value other than VISIBLE stops the loop; VISIBLE restarts the one loop.
        if (visibility != VISIBLE) {
            switchHandler.removeMessages(0);
        } else {
            switchHandler.removeMessages(0);
            switchHandler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes toggling on reattach, in place of a loop that setVisibility already started.
        if (getVisibility() == VISIBLE) {
            switchHandler.removeMessages(0);
            switchHandler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the pending flip so a detached view stops posting messages.
        switchHandler.removeMessages(0);
    }

    public void toggleDrawable(){
        // Compares by reference, so any image other than firstDrawable, including one set from
        // outside, is replaced by firstDrawable on the next flip.
        if (getDrawable() == firstDrawable) {
            setImageDrawable(secondDrawable);
        } else {
            setImageDrawable(firstDrawable);
        }
    }

    private static class ToggleHandler extends Handler {

        private WeakReference<SwitchImageView> viewRef;

        public ToggleHandler(WeakReference<SwitchImageView> viewRef) {
            this.viewRef = viewRef;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (viewRef.get() != null) {
                viewRef.get().toggleDrawable();
                // Each message schedules the next, so one queued message keeps one loop alive;
                // removing what 0 stops it.
                sendEmptyMessageDelayed(0, 350);
            }
        }
    }
}
