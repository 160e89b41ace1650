/*
 * Lets an InterceptionListener take a touch gesture away from the child views, and scrolls its own
 * content with a Scroller. The listener's answer on each down and move decides the owner: while it
 * claims the gesture, children get one ACTION_CANCEL and moves go to onScrollMove; when it lets
 * go, the saved down is replayed at the current point so the topmost hit child starts afresh. The
 * start methods load the Scroller, and computeScroll applies each step, redirects a fling past a
 * bound, then snaps to targetY and reports it with pendingValue.
 */
package com.rennemex.bmoji.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.rennemex.bmoji.BMojiApp;

public class TouchInterceptionFrameLayout extends FrameLayout{

    /**
     * Used only by computeScroll: a fling past minScrollY minus scrollThreshold while scrolling
     * down, or past maxScrollY plus it while scrolling up, is redirected to that bound.
     */
    private int maxScrollY;
    private int minScrollY;
    private int scrollThreshold;
    /**
     * Set per fling; true when velocityY is negative, which lowers scrollY.
     */
    private boolean scrollingDown;
    private PointF downPoint;
    /**
     * Reported with targetY by onScrollFinished, then reset to -1; startScrollWithTarget leaves it
     * as is.
     */
    private int pendingValue;
    private boolean pendingScroll = false;

    //滚动模式
    private static final int ACTION_FLING = 1;
    /**
     * ACTION_FLING only while the started fling has not been sprung back or redirected; both set
     * 0, so the bound check fires at most once per fling.
     */
    private int scrollMode;
    /**
     * intercepting holds the listener's latest answer, dragStarted that onInterceptBegin ran for
     * this drag, cancelSent that children already got their cancel or final event, and pendingTap
     * that the next event forwarded to children must follow a replay of downEvent.
     */
    private boolean intercepting;
    private boolean dragStarted;
    private MotionEvent downEvent;
    private boolean cancelSent;
    private boolean pendingTap;
    private Scroller scroller;
    private InterceptionListener interceptionListener;
    private int targetY = 0;
    private ComputeScrollListener computeListener;

    public TouchInterceptionFrameLayout(Context context) {
        super(context);
        initScroller();
    }

    public TouchInterceptionFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    public TouchInterceptionFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScroller();
    }

    @TargetApi(21)
    public TouchInterceptionFrameLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initScroller();
    }

    private void initScroller() {
        // The OvershootInterpolator shapes startScroll runs, which pass their end slightly before
        // settling; flings use the Scroller's own deceleration.
        scroller = new Scroller(BMojiApp.getInstance(), new OvershootInterpolator(0.3f));
    }

    public void setScrollInterceptionListener(InterceptionListener listener) {
        this.interceptionListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (interceptionListener == null) {
            return false;
        }

        boolean ret = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:{
                downPoint = new PointF(event.getX(), event.getY());
                // A copy, since the framework reuses the event passed in; later moves and ups
                // replay it to children.
                downEvent = MotionEvent.obtainNoHistory(event);
                pendingTap = true;
                intercepting = interceptionListener.onInterceptTouch(event, false, 0, 0);
                dragStarted = intercepting;
                cancelSent = false;
                ret = intercepting;
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                if (downPoint == null) {
                    downPoint = new PointF(event.getX(), event.getY());
                }
                float offsetX = event.getX() - downPoint.x;
                float offsetY = event.getY() - downPoint.y;
                // Returning true makes the framework cancel the child that had the gesture and
                // send the following events to onTouchEvent.
                intercepting = interceptionListener.onInterceptTouch(event, true, offsetX, offsetY);
                ret = intercepting;
                break;
            }
            default:{
                break;
            }
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (interceptionListener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:{
                if (intercepting) {
                    interceptionListener.onInterceptBegin(event);
                    dispatchToChildren(event);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                if (downPoint == null) {
                    downPoint = new PointF(event.getX(), event.getY());
                }
                float offsetX = event.getX() - downPoint.x;
                float offsetY = event.getY() - downPoint.y;
                intercepting = interceptionListener.onInterceptTouch(event, true, offsetX, offsetY);
                if (intercepting) {
                    // First intercepted move of a drag the children started: begin with the down
                    // moved to this point and rebase downPoint so this drag's offsets start at 0.
                    if (!dragStarted) {
                        dragStarted = true;
                        MotionEvent e = MotionEvent.obtainNoHistory(downEvent);
                        e.setLocation(event.getX(), event.getY());
                        interceptionListener.onInterceptBegin(e);
                        downPoint = new PointF(event.getX(), event.getY());
                        offsetX = 0;
                        offsetY = 0;
                    }
                    if (!cancelSent) {
                        cancelSent = true;
                        dispatchToChildren(copyWithAction(event, MotionEvent.ACTION_CANCEL));
                    }
                    interceptionListener.onScrollMove(event, offsetX, offsetY);
                    // Arms a replay so that, if the listener lets go, children first get a new
                    // down at that point.
                    pendingTap = true;
                    return true;
                }
                // Listener let go: the replayed down goes first, then this move, so the hit child
                // sees a new gesture; resetting the flags below lets a later drag begin and cancel
                // again.
                if (pendingTap) {
                    pendingTap = false;
                    MotionEvent e;
                    e = MotionEvent.obtainNoHistory(downEvent);
                    e.setLocation(event.getX(), event.getY());
                    dispatchToChildren(event, e);
                } else {
                    dispatchToChildren(event);
                }
                dragStarted = false;
                cancelSent = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                dragStarted = false;
                if (intercepting) {
                    interceptionListener.onScrollEnd(event);
                }
                // Children cancelled during the drag do not get the up; otherwise they get it,
                // after a replayed down if one is armed.
                if (!cancelSent) {
                    cancelSent = true;
                    if (pendingTap) {
                        pendingTap = false;
                        MotionEvent e;
                        e = MotionEvent.obtainNoHistory(downEvent);
                        e.setLocation(event.getX(), event.getY());
                        dispatchToChildren(event, e);
                    } else {
                        dispatchToChildren(event);
                    }
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private MotionEvent copyWithAction(MotionEvent original, int action) {
        MotionEvent event = MotionEvent.obtainNoHistory(original);
        event.setAction(action);
        return event;
    }

    // 将事件分发给命中的子View，可先补发若干事件
    private void dispatchToChildren(MotionEvent base, MotionEvent... onceMoreBeforeUp) {
        if (base == null) {
            return;
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == null) {
                continue;
            }

            Rect childHitRect = new Rect();
            child.getHitRect(childHitRect);

            MotionEvent baseEvent = MotionEvent.obtainNoHistory(base);

            if (!childHitRect.contains((int) baseEvent.getX(), (int) baseEvent.getY())) {
                continue;
            }

            float offsetX = -child.getLeft();
            float offsetY = -child.getTop();

            boolean dispatch = false;
            if (onceMoreBeforeUp != null) {
                for (MotionEvent onceMore : onceMoreBeforeUp) {
                    if (onceMore == null) {
                        continue;
                    }
                    MotionEvent onceMoreEvent = MotionEvent.obtainNoHistory(onceMore);
                    onceMoreEvent.offsetLocation(offsetX, offsetY);
                    dispatch |= child.dispatchTouchEvent(onceMoreEvent);
                }
            }

            baseEvent.offsetLocation(offsetX, offsetY);
            dispatch |= child.dispatchTouchEvent(baseEvent);
            if (dispatch) {
                return;
            }
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            // Example: velocityY -2500 gives a threshold of 20, so once scrollY falls below
            // minScrollY - 20 the fling becomes a 500 ms scroll to minScrollY.
            if (isFlinging() && scrollingDown && getScrollY() < minScrollY - scrollThreshold) {
                int newY = minScrollY - getScrollY();
                startScrollWithTarget(getScrollX(), getScrollY(), 0, newY, minScrollY);
            }
            if (isFlinging() && !isScrollingDown() && getScrollY() > maxScrollY + scrollThreshold) {
                int newY = maxScrollY - getScrollY();
                startScrollWithTarget(getScrollX(), getScrollY(), 0, newY, maxScrollY);
            }
            if (computeListener != null) {
                computeListener.onScroll(scroller);
            }
            invalidate();
        } else if (pendingScroll) {
            pendingScroll = false;

            scrollTo(scroller.getCurrX(), targetY);

            if (computeListener != null) {
                computeListener.onScrollFinished(scroller, targetY, pendingValue);
            }

            pendingValue = -1;
        }
    }

    public boolean isFlinging() {
        return scrollMode == ACTION_FLING;
    }

    public boolean isScrollingDown() {
        return scrollingDown;
    }

    public void setMaxInterceptionScrollY(int maxInterceptionScrollY) {
        this.maxScrollY = maxInterceptionScrollY;
    }

    public void setMinInterceptionScrollY(int minInterceptionScrollY){
        this.minScrollY = minInterceptionScrollY;
    }

    public void setComputeScrollListener(ComputeScrollListener computeScrollListener) {
        this.computeListener = computeScrollListener;
    }

    /**
     * Starts a 500 ms scroll by the given offsets and records targetY and targetValue; the resting
     * Y is targetY, applied by computeScroll at the end.
     */
    public void startScrollTo(int startX, int startY, int offsetX, int offsetY, int targetY, int targetValue) {
        this.targetY = targetY;
        this.pendingValue = targetValue;
        int duration = 500;
        scroller.forceFinished(true);
        scroller.startScroll(startX, startY, offsetX, offsetY, duration);
        pendingScroll = true;
        scrollMode = 0;
        invalidate();
    }

    public void startScrollWithTarget(int startX, int startY, int offsetX, int offsetY, int targetY) {
        this.targetY = targetY;
        int duration = 500;
        scroller.forceFinished(true);
        scroller.startScroll(startX, startY, offsetX, offsetY, duration);
        pendingScroll = true;
        scrollMode = 0;
        invalidate();
    }

    public void startFling(int startX, int startY, int velocityX, int velocityY
            , int minX, int maxX, int minY, int maxY, int targetY, int targetValue) {
        this.targetY = targetY;
        this.pendingValue = targetValue;
        scroller.forceFinished(true);
        // Integer division first: -2500/1000 = -2, times 10 gives 20; any speed below 1000 gives
        // 0.
        scrollThreshold = Math.abs(velocityY/1000*10);
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        pendingScroll = true;
        scrollingDown = velocityY < 0;
        scrollMode = ACTION_FLING;
        springBack(startX, startY, targetY);
        invalidate();
    }

    public void springBack(int x, int y, int targetY) {
        boolean slingBack = false;
        // Example: scrolling down from 500 to target 100, a fling ending at 300 stops short, so it
        // becomes a 500 ms scroll of -400; one ending at 50 is kept as a fling.
        if (scrollingDown && scroller.getFinalY() > targetY) {
            slingBack = true;
        } else if (!scrollingDown && scroller.getFinalY() < targetY) {
            slingBack = true;
        }
        if (slingBack) {
            scrollMode = 0;
            int duration = 500;
            scroller.startScroll(x, y, 0, targetY - y, duration);
        }
    }

    public interface ComputeScrollListener {
        void onScroll(Scroller scroller);

        void onScrollFinished(Scroller scroller, float targetY, int value);
    }

    /**
     * onInterceptTouch is asked on each down and move with offsets from downPoint; the other
     * callbacks follow a claimed drag from begin through moves to the up or cancel.
     */
    public interface InterceptionListener {
        boolean onInterceptTouch(MotionEvent event, boolean moving, float diffX, float diffY);

        void onInterceptBegin(MotionEvent event);

        void onScrollMove(MotionEvent event, float diffX, float diffY);

        void onScrollEnd(MotionEvent event);
    }
}
