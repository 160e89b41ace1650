/*
 * A small working replacement of the Android support library class GridLayoutManager, written
 * from the callers in this project: a vertical LinearLayoutManager whose rows hold spanCount
 * items of equal width.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private final int mSpanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // A span count below 1 becomes 1 here; the support library throws IllegalArgumentException
        // instead.
        mSpanCount = Math.max(1, spanCount);
    }

    @Override
    int spanCount() {
        return mSpanCount;
    }
}
