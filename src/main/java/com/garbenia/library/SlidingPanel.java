/*
 * Drives a two-state sliding panel in which a crop header sits above a grid RecyclerView inside a
 * TouchInterceptionFrameLayout. The layout's scrollY moves between minScrollY (0, state 1) and
 * maxScrollY (the header height, state 0). Touches are routed by three listeners. The recycler's
 * moving listener claims presses on the header while the panel is at minScrollY. The interception
 * listener decides, based on the current scrollY, whether a drag belongs to the panel or to the
 * list. It then follows the finger and, on release, picks a click, a fling or a snap to the nearer
 * state. The compute-scroll listener resizes the recycler after each animation and can scroll the
 * list to a requested item. setHeaderHeight must be called before touches arrive, because both
 * scroll bounds stay 0 until then.
 */
package com.garbenia.library;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.util.DisplayUtils;
import com.rennemex.bmoji.view.ObservableRecyclerView;
import com.rennemex.bmoji.view.TouchInterceptionFrameLayout;
import com.yalantis.ucrop.view.UCropView;

/**
 * 抽屉
 */
public class SlidingPanel {
    /**
     * Computed once when the class loads, so the application instance must already exist by then.
     * It is the most a finger may travel and still count as a tap.
     */
    private static final int minDragDistance = DisplayUtils.dpToPx(BMojiApp.getInstance(), 5.0F);

    private TouchInterceptionFrameLayout touchInterceptionLayout;
    /**
     * Screen offset of the header's top. It is added to header heights because all comparisons use
     * raw screen Y.
     */
    private int topInset;
    private int headerHeight;
    private UCropView headerView;
    private ObservableRecyclerView recyclerView;

    private int maxScrollY;
    private int minScrollY;

    private int dragDeltaY = 0;//拖动距离
    private float lastTouchY = 0;//滑动最后的y
    private int slidingState = 1;//0:展开, 1:收起
    private VelocityTracker velocityTracker;//滑动速度
    private boolean isDragging;//当前处于拖动中
    private boolean isFlinging = false;
    private float flingVelocityY = 0;//y轴滑动速度
    private float flingVelocityX = 0;//x轴滑动速度
    private float initialScrollY;
    private boolean pendingHeaderTouch = false;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;


    private TouchInterceptionFrameLayout.ComputeScrollListener computeScrollListener = new TouchInterceptionFrameLayout.ComputeScrollListener() {
        @Override
        public void onScroll(Scroller scroller) {

        }

        @Override
        public void onScrollFinished(Scroller scroller, float y, final int position) {
            // Matches the list height to the final scrollY. The item scroll is posted so that it
            // runs after the layout that the new height triggers.
            updateRecyclerHeight((int) y);
            // Position -1 from slideTo or snapToState, or any index outside the adapter range,
            // skips the item scroll.
            if (position >= 0 && position < recyclerView.getAdapter().getItemCount()) {
                recyclerView.stopScroll();
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.smoothScrollToPosition(position);
                    }
                });
            }
        }
    };
    private ObservableRecyclerView.MovingInterceptListener movingInterceptListener = new ObservableRecyclerView.MovingInterceptListener() {
        @Override
        public boolean shouldIntercept(MotionEvent ev) {
            boolean intercept = false;
            int headerBottomRawY = topInset + headerHeight;
            // Only at minScrollY does a press above the header's bottom edge get taken from the
            // list. The pendingHeaderTouch flag then lets the frame layout intercept that press
            // too, even when it lands on the header view.
            if (touchInterceptionLayout.getScrollY() == minScrollY && ev.getRawY() < headerBottomRawY) {
                pendingHeaderTouch = true;
                intercept = true;
            }
            return intercept;
        }
    };

    private TouchInterceptionFrameLayout.InterceptionListener scrollInterceptionListener = new TouchInterceptionFrameLayout.InterceptionListener() {
        @Override
        public boolean onInterceptTouch(MotionEvent ev, boolean moving, float diffX, float diffY) {
            boolean intercept = true;
            if (!moving && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastTouchY = ev.getRawY();
            }
            int scrollY = touchInterceptionLayout.getScrollY();
            boolean headerTouched = isEventInView(headerView, ev);
            // Strictly between the bounds the panel owns every move.
            if (minScrollY < scrollY&&maxScrollY>scrollY ) {
                //随意滑动
                intercept = true;
            } else if (minScrollY == scrollY) {
                // At minScrollY the panel intercepts only touches above the header's bottom edge.
                // A touch on the header view is left alone unless the recycler flagged it as
                // pending.
                intercept = !( !pendingHeaderTouch&& headerTouched)&& (ev.getRawY() < topInset + headerHeight);
            } else {
                // This branch covers scrollY at maxScrollY or beyond. A move upward goes to the
                // list; a move downward collapses the panel only once the list shows its first
                // item completely.
                boolean isMovingDown = ev.getRawY() - lastTouchY > 0;
                if (isMovingDown) {
                    //RecyclerView已滑到顶部时才拦截，否则由RecyclerView处理事件。
                    intercept = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0;
                } else {
                    intercept = false;
                }
            }
            return intercept;
        }

        @Override
        public void onInterceptBegin(MotionEvent ev) {
            // 记录拖动开始时的位置
            initialScrollY = touchInterceptionLayout.getScrollY();
            lastTouchY = ev.getRawY();

            // 初始化 velocityTracker
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            } else {
                velocityTracker.clear();
            }
            velocityTracker.addMovement(ev);
        }


        @Override
        public void onScrollMove(MotionEvent ev, float diffX, float diffY) {
            updateRecyclerHeight(maxScrollY);

            // The delta is measured from the position recorded in onInterceptBegin, not from the
            // previous move. Positive means the finger moved down.
            dragDeltaY = (int) (ev.getRawY() - lastTouchY);

            // 记录拖动速度
            velocityTracker.addMovement(ev);

            isDragging = true;
            // Example: initialScrollY 0, header 600, and the finger moves up 200 px, so the delta
            // is -200 and scrollY is 200. The result is clamped to the range 0 to 600.
            float scrollY = initialScrollY - dragDeltaY;
            if (scrollY < minScrollY) {
                scrollY = minScrollY;
            } else if (scrollY > maxScrollY) {
                scrollY = maxScrollY;
            }
            touchInterceptionLayout.scrollTo(touchInterceptionLayout.getScrollX(), (int) scrollY);
            // If an earlier onScrollEnd left lastTouchY at -1, it is re-anchored here so that
            // later moves measure from a real position.
            if (lastTouchY == -1) {
                lastTouchY = ev.getRawY();
            }
        }

        @Override
        public void onScrollEnd(MotionEvent ev) {
            pendingHeaderTouch = false;

            // 获取 当前的 velocityTracker
            if (velocityTracker != null) {
                // Velocity is in pixels per second, capped at the system maximum. Only speeds
                // above the system minimum count as a fling.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final float yVelocity = velocityTracker.getYVelocity();
                // 判断是否大于最小滑动速度来决定是否 fling
                if (Math.abs(yVelocity) > minFlingVelocity) {
                    isFlinging = true;
                    flingVelocityY = yVelocity;
                    flingVelocityX = velocityTracker.getXVelocity();
                } else {
                    isFlinging = false;
                    flingVelocityY = 0;
                    flingVelocityX = 0;
                }
            } else {
                isFlinging = false;
                flingVelocityY = 0;
                flingVelocityX = 0;
            }

            if (isDragging) {
                // A movement under 5 dp is treated as a tap, so it is forwarded to the list item
                // under the finger instead of moving the panel.
                boolean isClicking = Math.abs(dragDeltaY) < minDragDistance;
                if (isClicking) {
                    clickItemAt(ev);
                } else if (isFlinging) {
                    // A downward fling (positive velocity) goes to state 1 at minScrollY; an
                    // upward fling goes to state 0.
                    if (flingVelocityY > 0) {
                        snapToState(1);
                    } else {
                        snapToState(0);
                    }
                } else {
                    snapToNearest(ev);
                }
            }

            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            // These resets to -1 mark that no gesture is in progress; onInterceptBegin sets real
            // values again.
            dragDeltaY = -1;
            lastTouchY = -1;
            isDragging = false;
        }
    };

    //事件坐标是否落在view内
    private boolean isEventInView(View view, MotionEvent ev) {
        // Bounds are inclusive and use screen coordinates, matching the raw event positions.
        int loc[] = new int[2];
        view.getLocationOnScreen(loc);
        int viewX = loc[0];
        int viewY = loc[1];
        if (ev.getRawX() < viewX || ev.getRawX() > (viewX + view.getWidth())
                || ev.getRawY() < viewY || ev.getRawY() > (viewY + view.getHeight())) {
            return false;
        }
        return true;
    }

    /**
     * 点击事件位置下的子view
     */
    private void clickItemAt(MotionEvent ev) {
        // Uses the event's local coordinates, which are relative to the view that received the
        // event.
        View vItem = recyclerView.findChildViewUnder(ev.getX(), ev.getY());
        if (vItem != null) {
            vItem.performClick();
        }
    }

    public SlidingPanel(final TouchInterceptionFrameLayout touchInterceptionLayout, final ObservableRecyclerView recyclerView, UCropView headerView) {
        this.touchInterceptionLayout = touchInterceptionLayout;
        this.recyclerView = recyclerView;
        this.headerView = headerView;
        this.touchInterceptionLayout.setScrollInterceptionListener(scrollInterceptionListener);
        this.recyclerView.setMovingInterceptListener(movingInterceptListener);
        this.touchInterceptionLayout.setComputeScrollListener(computeScrollListener);
        ViewConfiguration configuration = ViewConfiguration.get(BMojiApp.getInstance());
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void slideTo(int position) {
        // Always targets state 1. The list is scrolled to the item only when the panel was not
        // already in state 1; otherwise -1 is passed.
        slideToState(1, slidingState == 1 ? -1 : position);
    }

    private void updateRecyclerHeight(int scrollY) {
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        // Example: a 1800 px container and a 600 px header give 1200 at scrollY 0 and 1800 at
        // scrollY 600. Layout params are reassigned only on change, which avoids a relayout on
        // every move.
        int height = touchInterceptionLayout.getHeight() - headerView.getHeight() + scrollY;
        if (layoutParams.height != height) {
            layoutParams.height = height;
            recyclerView.setLayoutParams(layoutParams);
        }
    }

    private void snapToNearest(MotionEvent ev) {
        // Releases below the header's midpoint go to state 1, and releases above it go to state 0.
        if (ev.getRawY() > topInset + headerHeight / 2) {
            snapToState(1);
        } else {
            snapToState(0);
        }
    }

    public boolean isExpanded() {
        return slidingState == 0;
    }

    private void snapToState(int newState) {
        slideToState(newState, -1);
    }

    private void slideToState(int newState, int position) {
        // The state is recorded before the animation runs, so isExpanded and saveState report the
        // target state at once.
        slidingState = newState;
        int scrollY = 0;
        switch (newState) {
            case 0:
                scrollY = maxScrollY;
                break;
            case 1:
                scrollY = minScrollY;
                break;
        }

        animateScrollTo(scrollY, position);
    }

    /**
     * 平移滑动，结束后RecyclerView滚动到position（-1表示不滚动）
     */
    private void animateScrollTo(int toScrollY, int position) {
        int scrollY = touchInterceptionLayout.getScrollY();
        if (scrollY != toScrollY) {
            // A pending fling is consumed here so that a later snap does not reuse its velocity.
            // The velocities are negated because a downward finger speed must lower scrollY.
            if (isFlinging) {
                isFlinging = false;
                touchInterceptionLayout.startFling(touchInterceptionLayout.getScrollX(), scrollY,
                        -(int) flingVelocityX, -(int) flingVelocityY,
                        0, 0, -10000, 10000, toScrollY, position);
            } else {
                // A plain scroll covers the remaining distance; the target and position are passed
                // along with it.
                touchInterceptionLayout.startScrollTo(touchInterceptionLayout.getScrollX(), scrollY,
                        0, toScrollY - scrollY, toScrollY, position);
            }
        }
    }

    protected void restoreState(Bundle bundle) {
        // Only the state number is restored; scrollY is not moved to match it here.
        slidingState = bundle.getInt("slidingState");
    }

    protected void saveState(Bundle bundle) {
        bundle.putInt("slidingState", slidingState);
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
        // The panel travels exactly one header height, and the layout's interception range is kept
        // equal to these bounds.
        minScrollY = 0;
        maxScrollY = headerHeight;
        this.touchInterceptionLayout.setMinInterceptionScrollY(minScrollY);
        this.touchInterceptionLayout.setMaxInterceptionScrollY(maxScrollY);
    }

    public void setTopInset(int topInset) {
        this.topInset = topInset;
    }
}
