/*
 * Shows one icon per AppVo, looking up the drawable by the item's resource name. Clicks are
 * forwarded to an ItemClickListener with the adapter position, which callers can resolve through
 * getApp. The list is copied when set, so later edits to the caller's list appear only after
 * another setApps.
 */
package com.rennemex.bmoji.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rennemex.bmoji.R;
import com.rennemex.bmoji.entity.AppVo;
import com.rennemex.bmoji.listener.ItemClickListener;
import com.rennemex.bmoji.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class AppAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<AppVo> apps;
    private ItemClickListener itemClickListener;

    public AppAdapter(Context context, List<AppVo> apps) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        setApps(apps);
    }

    /**
     * Null becomes an empty list. Otherwise the list is copied and the whole grid is rebound.
     */
    public void setApps(List<AppVo> apps) {
        if (apps == null) {
            this.apps = new ArrayList<>();
        } else {
            this.apps = new ArrayList<>(apps);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_app, parent, false);
        return new AppViewHolder(view);
    }

    /**
     * An item with an empty resource name leaves the icon untouched, so the view keeps whatever
     * image it showed before.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppVo app=apps.get(position);
        String resName = app.getResName();
        if (!TextUtils.isEmpty(resName)) {
            int resID = ResourceUtils.getResourceId(context, "drawable", resName);
           ((AppViewHolder) holder).icon.setImageResource(resID);
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }


    public AppVo getApp(int position){
        return apps.get(position);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout layout;
        private ImageView icon;
        public AppViewHolder(View itemView) {
            super(itemView);
            layout= (LinearLayout) itemView.findViewById(R.id.app_layout);
            icon= (ImageView) itemView.findViewById(R.id.app_iv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // getAdapterPosition can be -1 while the layout is changing, and it is passed on
                // unchecked, so the listener must handle that value.
                itemClickListener.onItemClick(AppAdapter.this, v, getAdapterPosition());
            }
        }
    }
}
