/*
 * Receives long clicks on a RecyclerView item, with its adapter, view and position.
 */
package com.rennemex.bmoji.listener;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface OnGroupUpdateListener{
        void onItemLongClick(RecyclerView.Adapter adapter, View v, int position);
}
