/*
 * Shows custom emoji groups as rows whose icon is a drawable looked up by the group's resource
 * name. The list is copied when set, clicks go to the ItemClickListener with the adapter position,
 * and selectGroup rebinds a single row.
 */
package com.rennemex.bmoji.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rennemex.bmoji.R;
import com.rennemex.bmoji.entity.GroupVo;
import com.rennemex.bmoji.listener.ItemClickListener;
import com.rennemex.bmoji.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义表情分组列表适配器
 *
 */
public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<GroupVo> groups;
    private ItemClickListener listener;
    private LayoutInflater inflater;
    private int selectedPosition = 0;
    private Context context;

    public GroupAdapter(Context context, List<GroupVo> dataList) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        setGroups(dataList);
    }

    /**
     * Copies the given list so later changes to the caller's list are not seen; null gives an
     * empty list, and every row is rebound.
     */
    public void setGroups(List<GroupVo> groups) {
        if (groups == null) {
            this.groups = new ArrayList<GroupVo>();
        } else {
            this.groups = new ArrayList<GroupVo>(groups);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_group_diy, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The drawable id is looked up by name on every bind.
        String name = groups.get(position).getResName();
        int id = ResourceUtils.getResourceId(context, "drawable", name);
        ((GroupViewHolder) holder).icon.setImageResource(id);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * A position outside the list throws from the list itself rather than returning null.
     */
    public GroupVo getItem(int position) {
        return groups.get(position);
    }

    /**
     * Only stored and returned here; binding does not read it.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Rebinds only the given row and ignores NO_POSITION, which a click on a row being removed can
     * report.
     */
    public void selectGroup(int position) {
        if (position != RecyclerView.NO_POSITION)
            notifyItemChanged(position);
    }

    public void setListener(ItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    /**
     * Holds the group's layout and icon and forwards clicks.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RelativeLayout layout;
        private ImageView icon;

        public GroupViewHolder(View itemView) {
            super(itemView);
            layout = (RelativeLayout) itemView.findViewById(R.id.div_group_layout);
            icon = (ImageView) itemView.findViewById(R.id.div_group_iv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The position may be NO_POSITION while the row is being removed.
                listener.onItemClick(GroupAdapter.this, v, getAdapterPosition());
            }
        }

        public RelativeLayout getLayout() {
            return layout;
        }

        public ImageView getIcon() {
            return icon;
        }
    }

}
