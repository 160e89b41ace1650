/*
 * A small working replacement of the Android support library class RecyclerView, written from
 * the callers in this project: a ViewGroup that creates, binds, lays out, scrolls (drag, fling,
 * scroll and smooth scroll to a position) and recycles the items of an Adapter, placed by a
 * LinearLayoutManager or GridLayoutManager, with item decorations (offsets) and scroll listeners.
 * Items are not animated.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    /**
     * One pool of ten holders serves all items here; the support library keeps five of each view
     * type by default.
     */
    private static final int MAX_POOL_SIZE = 10;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private final ArrayList<ItemDecoration> mItemDecorations = new ArrayList<>();
    private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<>();
    private final ArrayList<ViewHolder> mRecycledViews = new ArrayList<>();
    private final State mState = new State();
    private final Rect mTmpRect = new Rect();
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            for (int i = 0; i < getChildCount(); i++) {
                getChildViewHolder(getChildAt(i)).mInvalid = true;
            }
            requestLayout();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            for (int i = 0; i < getChildCount(); i++) {
                ViewHolder holder = getChildViewHolder(getChildAt(i));
                if (holder.mPosition >= positionStart && holder.mPosition < positionStart + itemCount) {
                    holder.mUpdate = true;
                }
            }
            if (mHasFixedSize && isAttachedToWindow()) {
                postOnAnimation(mUpdateChildViewsRunnable);
            } else {
                requestLayout();
            }
        }
    };
    private boolean mHasFixedSize;
    /** Rebinds changed items of a fixed-size list on its own thread, without asking its parents for a layout. */
    private final Runnable mUpdateChildViewsRunnable = new Runnable() {
        @Override
        public void run() {
            onLayout(false, getLeft(), getTop(), getRight(), getBottom());
            invalidate();
        }
    };

    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private float mInitialTouch;
    private float mLastTouch;
    private boolean mDragging;
    private int mSmoothScrollTarget = NO_POSITION;
    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLayout == null) {
                return;
            }
            if (mSmoothScrollTarget != NO_POSITION) {
                int step = mLayout.distanceToShow(RecyclerView.this, mSmoothScrollTarget);
                // At most an eighth of the viewport per frame, so an 800-pixel list moves at most
                // 100 pixels a frame; the support library runs a LinearSmoothScroller instead.
                int maxStep = Math.max(1, mLayout.viewportSize(RecyclerView.this) / 8);
                step = Math.max(-maxStep, Math.min(maxStep, step));
                if (step == 0 || scrollByInternal(step) == 0) {
                    mSmoothScrollTarget = NO_POSITION;
                    return;
                }
            } else if (mScroller.computeScrollOffset()) {
                int current = mLayout.isVertical() ? mScroller.getCurrY() : mScroller.getCurrX();
                int delta = current - mLastFling;
                mLastFling = current;
                if (delta != 0 && scrollByInternal(delta) == 0) {
                    mScroller.forceFinished(true);
                    return;
                }
            } else {
                return;
            }
            postOnAnimation(this);
        }
    };
    private int mLastFling;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
            while (getChildCount() > 0) {
                recycle(getChildViewHolder(getChildAt(getChildCount() - 1)));
            }
        }
        mRecycledViews.clear();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        requestLayout();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        // Unlike the support library, a null manager cannot be passed here, and a manager already
        // attached to another list is not refused with IllegalArgumentException.
        layout.mRecyclerView = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    /** Item changes then leave the list's size alone: they are posted to its thread, as the support library does. */
    public void setHasFixedSize(boolean hasFixedSize) {
        mHasFixedSize = hasFixedSize;
    }

    /** Items are not animated by this replacement; callers only switch animations off. */
    public void setItemAnimator(ItemAnimator animator) {
    }

    public void addItemDecoration(ItemDecoration decor) {
        mItemDecorations.add(decor);
        requestLayout();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public void scrollToPosition(int position) {
        stopScroll();
        if (mLayout != null) {
            mLayout.mPendingPosition = position;
            requestLayout();
        }
    }

    public void smoothScrollToPosition(int position) {
        stopScroll();
        mSmoothScrollTarget = position;
        postOnAnimation(mScrollRunnable);
    }

    public void stopScroll() {
        mSmoothScrollTarget = NO_POSITION;
        mScroller.forceFinished(true);
        removeCallbacks(mScrollRunnable);
    }

    public ViewHolder getChildViewHolder(View child) {
        // There is no parent check here; the support library throws IllegalArgumentException for a
        // view that is another group's child.
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).mViewHolder : null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.getAdapterPosition() : NO_POSITION;
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (holder != null && !holder.mInvalid && holder.mPosition == position) {
                return holder;
            }
        }
        return null;
    }

    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float tx = child.getTranslationX();
            float ty = child.getTranslationY();
            if (x >= child.getLeft() + tx && x <= child.getRight() + tx
                    && y >= child.getTop() + ty && y <= child.getBottom() + ty) {
                return child;
            }
        }
        return null;
    }

    // ---- items: obtained for a position during a layout pass, recycled when left out ----

    int getItemCountInternal() {
        return mAdapter == null ? 0 : mAdapter.getItemCount();
    }

    /** Returns the bound, attached holder for the position, reusing the one already there. */
    @SuppressWarnings("unchecked")
    ViewHolder obtainHolder(int position) {
        ViewHolder holder = null;
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder child = getChildViewHolder(getChildAt(i));
            if (child.mPosition == position && !child.mKept) {
                holder = child;
                break;
            }
        }
        if (holder == null) {
            // This is always view type 0, since this adapter has no getItemViewType; the support
            // library asks the adapter for the position's type.
            holder = mRecycledViews.isEmpty() ? mAdapter.onCreateViewHolder(this, 0)
                    : mRecycledViews.remove(mRecycledViews.size() - 1);
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (!checkLayoutParams(lp)) {
                lp = lp == null ? generateDefaultLayoutParams() : generateLayoutParams(lp);
            }
            ((LayoutParams) lp).mViewHolder = holder;
            holder.mOwner = this;
            holder.mInvalid = true;
            addViewInLayout(holder.itemView, -1, lp, true);
        }
        if (holder.mInvalid || holder.mUpdate) {
            holder.mPosition = position;
            holder.mInvalid = false;
            holder.mUpdate = false;
            mAdapter.onBindViewHolder(holder, position);
        }
        holder.mKept = true;
        LayoutParams lp = (LayoutParams) holder.itemView.getLayoutParams();
        lp.mDecorInsets.setEmpty();
        for (ItemDecoration decor : mItemDecorations) {
            mTmpRect.setEmpty();
            decor.getItemOffsets(mTmpRect, holder.itemView, this, mState);
            lp.mDecorInsets.left += mTmpRect.left;
            lp.mDecorInsets.top += mTmpRect.top;
            lp.mDecorInsets.right += mTmpRect.right;
            lp.mDecorInsets.bottom += mTmpRect.bottom;
        }
        return holder;
    }

    void releaseHolder(ViewHolder holder) {
        holder.mKept = false;
    }

    /** Recycles every attached holder that the last layout pass did not keep. */
    void recycleUnkept() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (holder.mKept) {
                holder.mKept = false;
            } else {
                recycle(holder);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void recycle(ViewHolder holder) {
        removeViewInLayout(holder.itemView);
        mAdapter.onViewRecycled(holder);
        holder.mPosition = NO_POSITION;
        holder.mOwner = null;
        if (mRecycledViews.size() < MAX_POOL_SIZE) {
            mRecycledViews.add(holder);
        }
    }

    // ---- measure, layout, scroll ----

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        if (mLayout == null || mAdapter == null
                || (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY)) {
            setMeasuredDimension(resolve(widthMode, MeasureSpec.getSize(widthSpec), getPaddingLeft() + getPaddingRight()),
                    resolve(heightMode, MeasureSpec.getSize(heightSpec), getPaddingTop() + getPaddingBottom()));
            return;
        }
        int width = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE / 4 : MeasureSpec.getSize(widthSpec);
        int height = heightMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE / 4 : MeasureSpec.getSize(heightSpec);
        boolean crossExact = (mLayout.isVertical() ? widthMode : heightMode) == MeasureSpec.EXACTLY;
        mLayout.fill(this, width, height, crossExact);
        int right = 0;
        int bottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            right = Math.max(right, child.getRight() + lp.rightMargin + lp.mDecorInsets.right);
            bottom = Math.max(bottom, child.getBottom() + lp.bottomMargin + lp.mDecorInsets.bottom);
        }
        setMeasuredDimension(resolve(widthMode, MeasureSpec.getSize(widthSpec), right + getPaddingRight()),
                resolve(heightMode, MeasureSpec.getSize(heightSpec), bottom + getPaddingBottom()));
    }

    private static int resolve(int mode, int size, int desired) {
        return mode == MeasureSpec.EXACTLY ? size : mode == MeasureSpec.AT_MOST ? Math.min(size, desired) : desired;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayout != null) {
            mLayout.fill(this, r - l, b - t, true);
        }
    }

    /** Scrolls the content by delta pixels along the layout's axis; returns what was consumed. */
    int scrollByInternal(int delta) {
        if (mLayout == null || getChildCount() == 0) {
            return 0;
        }
        int consumed = mLayout.scrollBy(this, delta);
        if (consumed != 0) {
            int dx = mLayout.isVertical() ? 0 : consumed;
            int dy = mLayout.isVertical() ? consumed : 0;
            for (int i = mScrollListeners.size() - 1; i >= 0; i--) {
                mScrollListeners.get(i).onScrolled(this, dx, dy);
            }
            invalidate();
        }
        return consumed;
    }

    @Override
    public void scrollBy(int x, int y) {
        if (mLayout != null) {
            scrollByInternal(mLayout.isVertical() ? y : x);
        }
    }

    private float mainCoordinate(MotionEvent ev) {
        return mLayout.isVertical() ? ev.getY() : ev.getX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mLayout != null && track(ev, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLayout == null) {
            return false;
        }
        track(ev, true);
        return true;
    }

    /** Follows a gesture, seen first by the interception and then by the list itself; returns whether it drags. */
    private boolean track(MotionEvent ev, boolean touching) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!touching) {
                    mInitialTouch = mLastTouch = mainCoordinate(ev);
                    // a touch that stops a running fling takes the gesture over, as a drag
                    mDragging = !mScroller.isFinished() || mSmoothScrollTarget != NO_POSITION;
                    stopScroll();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(mainCoordinate(ev) - mInitialTouch) > mTouchSlop) {
                    startDrag(ev);
                }
                if (touching && mDragging) {
                    float current = mainCoordinate(ev);
                    scrollByInternal(Math.round(mLastTouch - current));
                    mLastTouch = current;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touching && mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocity = mLayout.isVertical() ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        fling((int) -velocity);
                    }
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        return mDragging;
    }

    private void startDrag(MotionEvent ev) {
        mDragging = true;
        mLastTouch = mainCoordinate(ev);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endDrag() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void fling(int velocity) {
        mLastFling = 0;
        if (mLayout.isVertical()) {
            mScroller.fling(0, 0, 0, velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        } else {
            mScroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        }
        postOnAnimation(mScrollRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopScroll();
    }

    // ---- layout params ----

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder mViewHolder;
        final Rect mDecorInsets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    // ---- the nested types the callers use ----

    public static abstract class Adapter<VH extends ViewHolder> {
        private final ArrayList<AdapterDataObserver> mObservers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public long getItemId(int position) {
            return NO_ID;
        }

        public void onViewRecycled(VH holder) {
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            // The same observer may be registered twice here; the support library throws
            // IllegalStateException for that.
            mObservers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            mObservers.remove(observer);
        }

        public final void notifyDataSetChanged() {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onItemRangeChanged(position, 1);
            }
        }
    }

    public static abstract class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        RecyclerView mOwner;
        /** bound to data that has changed as a whole: needs a new bind, has no known position */
        boolean mInvalid = true;
        /** its item changed: it is bound again at the next layout */
        boolean mUpdate;
        /** used by the layout pass that runs now */
        boolean mKept;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return mOwner == null || mInvalid ? NO_POSITION : mPosition;
        }
    }

    public static abstract class LayoutManager {
        RecyclerView mRecyclerView;
        int mPendingPosition = NO_POSITION;

        abstract boolean isVertical();

        /** Binds, measures and places the items that show in a viewport of this size. */
        abstract void fill(RecyclerView rv, int width, int height, boolean crossExact);

        abstract int scrollBy(RecyclerView rv, int delta);

        /** How far to scroll so that the item at the position shows whole; 0 when it does. */
        abstract int distanceToShow(RecyclerView rv, int position);

        abstract int viewportSize(RecyclerView rv);
    }

    public static abstract class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    /**
     * Only onScrolled exists and is called; the support library's listener also has
     * onScrollStateChanged for the idle, dragging and settling states.
     */
    public static abstract class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public static abstract class ItemAnimator {
    }

    public static class State {
    }
}
