/*
 * A small working replacement of the Android support library class LinearLayoutManager, written
 * from the callers in this project: it places a RecyclerView's items in a vertical or horizontal
 * line (rows of spanCount items for GridLayoutManager), from a scrolled anchor item, and finds
 * the visible ones. Only the unreversed layout is written: the callers pass reverseLayout false.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int mOrientation;
    /** the first item shown, and the offset of its row's start from the content start */
    private int mAnchorPosition;
    private int mAnchorOffset;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /**
     * reverseLayout is ignored here; the support library lays the items out from the end when it
     * is true.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        mOrientation = orientation;
    }

    /**
     * Here and in the constructor, any orientation but VERTICAL lays out horizontally; the support
     * library throws IllegalArgumentException for values other than HORIZONTAL and VERTICAL.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        if (mRecyclerView != null) {
            mRecyclerView.requestLayout();
        }
    }

    int spanCount() {
        return 1;
    }

    @Override
    boolean isVertical() {
        return mOrientation == VERTICAL;
    }

    private static class Row {
        final int position;
        final RecyclerView.ViewHolder[] holders;
        int size;

        Row(int position, int count) {
            this.position = position;
            this.holders = new RecyclerView.ViewHolder[count];
        }
    }

    private int start(RecyclerView rv) {
        return isVertical() ? rv.getPaddingTop() : rv.getPaddingLeft();
    }

    private int end(RecyclerView rv, int width, int height) {
        return isVertical() ? height - rv.getPaddingBottom() : width - rv.getPaddingRight();
    }

    @Override
    int viewportSize(RecyclerView rv) {
        return end(rv, rv.getWidth(), rv.getHeight()) - start(rv);
    }

    private int decoratedStart(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return isVertical() ? child.getTop() - lp.topMargin - lp.mDecorInsets.top
                : child.getLeft() - lp.leftMargin - lp.mDecorInsets.left;
    }

    private int decoratedEnd(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return isVertical() ? child.getBottom() + lp.bottomMargin + lp.mDecorInsets.bottom
                : child.getRight() + lp.rightMargin + lp.mDecorInsets.right;
    }

    private View findViewByPosition(RecyclerView rv, int position) {
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private Row row(RecyclerView rv, int position, int count, int mainAvail, int spanSize, boolean crossExact) {
        boolean vertical = isVertical();
        Row row = new Row(position, Math.min(spanCount(), count - position));
        for (int i = 0; i < row.holders.length; i++) {
            RecyclerView.ViewHolder holder = rv.obtainHolder(position + i);
            View child = holder.itemView;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            Rect insets = lp.mDecorInsets;
            int horizontalUsed = lp.leftMargin + lp.rightMargin + insets.left + insets.right;
            int verticalUsed = lp.topMargin + lp.bottomMargin + insets.top + insets.bottom;
            int crossSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(spanSize,
                            crossExact ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                    vertical ? horizontalUsed : verticalUsed, vertical ? lp.width : lp.height);
            int mainSpec = mainSpec(vertical ? lp.height : lp.width, mainAvail - (vertical ? verticalUsed : horizontalUsed));
            if (vertical) {
                child.measure(crossSpec, mainSpec);
            } else {
                child.measure(mainSpec, crossSpec);
            }
            row.size = Math.max(row.size, vertical ? child.getMeasuredHeight() + verticalUsed
                    : child.getMeasuredWidth() + horizontalUsed);
            row.holders[i] = holder;
        }
        return row;
    }

    /** Along the scrolling axis an item takes its own size, or the viewport's when it matches it. */
    private static int mainSpec(int dimension, int available) {
        if (dimension >= 0) {
            return View.MeasureSpec.makeMeasureSpec(dimension, View.MeasureSpec.EXACTLY);
        }
        if (dimension == ViewGroup.LayoutParams.MATCH_PARENT) {
            return View.MeasureSpec.makeMeasureSpec(Math.max(0, available), View.MeasureSpec.EXACTLY);
        }
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    private static void release(RecyclerView rv, Row row) {
        for (RecyclerView.ViewHolder holder : row.holders) {
            rv.releaseHolder(holder);
        }
    }

    @Override
    void fill(RecyclerView rv, int width, int height, boolean crossExact) {
        int count = rv.getItemCountInternal();
        if (count > 0) {
            fillItems(rv, count, width, height, crossExact);
        }
        rv.recycleUnkept();
    }

    private void fillItems(RecyclerView rv, int count, int width, int height, boolean crossExact) {
        boolean vertical = isVertical();
        int span = spanCount();
        int start = start(rv);
        int end = end(rv, width, height);
        int crossStart = vertical ? rv.getPaddingLeft() : rv.getPaddingTop();
        int spanSize = ((vertical ? width - rv.getPaddingRight() : height - rv.getPaddingBottom()) - crossStart) / span;

        // scrollToPosition: the least scroll that shows the item whole
        boolean alignEnd = false;
        if (mPendingPosition != RecyclerView.NO_POSITION) {
            // A position out of range is clamped to the first or last item here; the support
            // library ignores such a scroll.
            int position = Math.max(0, Math.min(mPendingPosition, count - 1));
            mPendingPosition = RecyclerView.NO_POSITION;
            View shown = findViewByPosition(rv, position);
            if (shown == null) {
                int first = findFirstVisibleItemPosition();
                alignEnd = first != RecyclerView.NO_POSITION && position > first;
                mAnchorPosition = position;
                mAnchorOffset = 0;
            } else if (decoratedStart(shown) < start) {
                mAnchorPosition = position;
                mAnchorOffset = 0;
            } else if (decoratedEnd(shown) > end) {
                mAnchorPosition = position;
                alignEnd = true;
            }
        }
        int anchor = Math.max(0, Math.min(mAnchorPosition, count - 1));
        anchor -= anchor % span;

        ArrayDeque<Row> rows = new ArrayDeque<>();
        Row anchorRow = row(rv, anchor, count, end - start, spanSize, crossExact);
        rows.add(anchorRow);
        int firstStart = alignEnd ? end - anchorRow.size : start + mAnchorOffset;
        int lastEnd = firstStart + anchorRow.size;
        int next = anchor + span;
        int prev = anchor - span;
        for (int pass = 0; pass < 2; pass++) {
            while (next < count && lastEnd < end) {
                Row row = row(rv, next, count, end - start, spanSize, crossExact);
                rows.addLast(row);
                lastEnd += row.size;
                next += span;
            }
            while (prev >= 0 && firstStart > start) {
                Row row = row(rv, prev, count, end - start, spanSize, crossExact);
                rows.addFirst(row);
                firstStart -= row.size;
                prev -= span;
            }
            // no scrolling past the first item, nor past the last one while there is more above
            int shift = 0;
            if (firstStart > start) {
                shift = start - firstStart;
            } else if (next >= count && lastEnd < end && (firstStart < start || prev >= 0)) {
                shift = prev >= 0 ? end - lastEnd : Math.min(end - lastEnd, start - firstStart);
            }
            firstStart += shift;
            lastEnd += shift;
        }

        while (rows.size() > 1 && firstStart + rows.peekFirst().size <= start) {
            Row row = rows.pollFirst();
            firstStart += row.size;
            release(rv, row);
        }
        while (rows.size() > 1 && lastEnd - rows.peekLast().size >= end) {
            Row row = rows.pollLast();
            lastEnd -= row.size;
            release(rv, row);
        }
        mAnchorPosition = rows.peekFirst().position;
        mAnchorOffset = firstStart - start;

        int rowStart = firstStart;
        for (Row row : rows) {
            for (int i = 0; i < row.holders.length; i++) {
                View child = row.holders[i].itemView;
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                Rect insets = lp.mDecorInsets;
                int crossOffset = crossStart + i * spanSize;
                int left = (vertical ? crossOffset : rowStart) + lp.leftMargin + insets.left;
                int top = (vertical ? rowStart : crossOffset) + lp.topMargin + insets.top;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
            rowStart += row.size;
        }
    }

    @Override
    int scrollBy(RecyclerView rv, int delta) {
        // a long way goes in steps of at most a viewport, so items left behind are reused
        int step = Math.max(1, viewportSize(rv));
        int consumed = 0;
        while (consumed != delta && rv.getChildCount() > 0) {
            int part = Math.max(-step, Math.min(step, delta - consumed));
            View reference = rv.getChildAt(0);
            int position = rv.getChildViewHolder(reference).mPosition;
            int before = decoratedStart(reference);
            mAnchorOffset -= part;
            fill(rv, rv.getWidth(), rv.getHeight(), true);
            View after = findViewByPosition(rv, position);
            int moved = after == null ? part : before - decoratedStart(after);
            consumed += moved;
            if (moved != part) {
                break;
            }
        }
        return consumed;
    }

    @Override
    int distanceToShow(RecyclerView rv, int position) {
        View child = findViewByPosition(rv, position);
        if (child == null) {
            int first = findFirstVisibleItemPosition();
            return first == RecyclerView.NO_POSITION ? 0 : position < first ? -viewportSize(rv) : viewportSize(rv);
        }
        int start = start(rv);
        int end = start + viewportSize(rv);
        if (decoratedStart(child) < start) {
            return decoratedStart(child) - start;
        }
        if (decoratedEnd(child) > end) {
            return Math.min(decoratedEnd(child) - end, decoratedStart(child) - start);
        }
        return 0;
    }

    /** The lowest or highest position among the items that show partly or whole. */
    private int findVisible(boolean last, boolean completely) {
        RecyclerView rv = mRecyclerView;
        int found = RecyclerView.NO_POSITION;
        if (rv == null) {
            return found;
        }
        int start = start(rv);
        int end = start + viewportSize(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            int position = rv.getChildViewHolder(child).mPosition;
            boolean visible = completely ? decoratedStart(child) >= start && decoratedEnd(child) <= end
                    : decoratedStart(child) < end && decoratedEnd(child) > start;
            if (visible && (found == RecyclerView.NO_POSITION || (last ? position > found : position < found))) {
                found = position;
            }
        }
        return found;
    }

    public int findFirstVisibleItemPosition() {
        return findVisible(false, false);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return findVisible(false, true);
    }

    public int findLastVisibleItemPosition() {
        return findVisible(true, false);
    }
}
