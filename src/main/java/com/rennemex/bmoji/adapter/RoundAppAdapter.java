/*
 * Shows app icons as rows, each a drawable looked up by the app's resource name, and reports
 * clicks to the ItemClickListener with the adapter position. The list is copied when set and every
 * row is then rebound.
 */
package com.rennemex.bmoji.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rennemex.bmoji.R;
import com.rennemex.bmoji.entity.AppVo;
import com.rennemex.bmoji.listener.ItemClickListener;
import com.rennemex.bmoji.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用图标列表适配器
 *
 */
public class RoundAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<AppVo> apps;
    private ItemClickListener listener;
    private LayoutInflater inflater;
    private Context context;

    public RoundAppAdapter(Context context, List<AppVo> dataList) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        setApps(dataList);
    }

    /**
     * Copies the given list so later changes to the caller's list are not seen; null gives an
     * empty list.
     */
    public void setApps(List<AppVo> apps) {
        if (apps == null) {
            this.apps = new ArrayList<AppVo>();
        } else {
            this.apps = new ArrayList<AppVo>(apps);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_app_round, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String resName = apps.get(position).getResName();
        // An empty resName clears the icon, so a recycled holder does not show another app's icon.
        if (!TextUtils.isEmpty(resName)) {
            // The drawable id is looked up by name on every bind.
            int id = ResourceUtils.getResourceId(context, "drawable", resName);
            ((AppViewHolder) holder).icon.setImageResource(id);
        } else {
            ((AppViewHolder) holder).icon.setImageDrawable(null);
        }

    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * A position outside the list throws from the list itself rather than returning null.
     */
    public AppVo getItem(int position) {
        return apps.get(position);
    }

    public void setListener(ItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    /**
     * Holds the app's container and icon and forwards clicks.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private FrameLayout container;
        private ImageView icon;

        public AppViewHolder(View itemView) {
            super(itemView);
            container = (FrameLayout) itemView.findViewById(R.id.app_layout);
            icon = (ImageView) itemView.findViewById(R.id.app_iv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position may be NO_POSITION while the row is being removed.
            if (listener != null) {
                listener.onItemClick(RoundAppAdapter.this, v, getAdapterPosition());
            }
        }
    }
}
