package com.rennemex.bmoji.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A RecyclerView that can hand a drag over to its parent while it moves: when the listener asks
 * for it, the parent may intercept the rest of the gesture.
 */
public class ObservableRecyclerView extends RecyclerView {
    private MovingInterceptListener movingInterceptListener;

    public interface MovingInterceptListener {
        boolean shouldIntercept(MotionEvent ev);
    }

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovingInterceptListener(MovingInterceptListener listener) {
        this.movingInterceptListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && movingInterceptListener != null
                && movingInterceptListener.shouldIntercept(ev) && getParent() != null) {
            // Passing false lets the parent intercept again even if a child had disallowed it, so
            // the parent can take over the rest of the drag.
            getParent().requestDisallowInterceptTouchEvent(false);
            // The move is consumed here, so the list itself does not scroll on it.
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
