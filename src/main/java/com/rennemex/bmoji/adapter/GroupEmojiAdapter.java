/*
 * Lays out emoji groups as equal-width cells whose width comes from the screen width and the group
 * count, and marks the cell at selectedPosition with a different background. A group's icon is a
 * drawable named by resName when set, or else its selected or unselected icon loaded by Glide with
 * a fallback drawable. setGroups recomputes the width before rebinding all rows, and selectGroup
 * rebinds one row.
 */
package com.rennemex.bmoji.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.entity.GroupVo;
import com.rennemex.bmoji.listener.ItemClickListener;
import com.rennemex.bmoji.util.DisplayUtils;
import com.rennemex.bmoji.utils.ResourceUtils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情分组列表适配器
 *
 */
public class GroupEmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<GroupVo> groups;
    private ItemClickListener listener;
    private int selectedPosition = 0;
    private LayoutInflater inflater;
    private int itemWidth;
    private int screenWidth;
    /**
     * 72 dp in pixels, used as the cell width until a non-empty group list is set.
     */
    private final int baseWidth = DisplayUtils.dpToPx(BMojiApp.getInstance(), 72.0f);
    private Context context;

    public GroupEmojiAdapter(Context context, List<GroupVo> dataList) {
        this.itemWidth = baseWidth;
        this.screenWidth = DisplayUtils.getScreenWidth();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        setGroups(dataList);
    }

    /**
     * Copies the given list, null giving an empty one, and recomputes the cell width before every
     * row is rebound.
     */
    public void setGroups(List<GroupVo> groups) {
        if (groups == null) {
            this.groups = new ArrayList<GroupVo>();
        } else {
            this.groups = new ArrayList<GroupVo>(groups);
        }
        int size = this.groups.size();
        // An empty list keeps the previous width rather than taking the whole screen.
        if (!this.groups.isEmpty()) {
            // 最多按5个分组平分屏幕宽度
            if (size < 5) {
                // Fewer than five groups split the screen into one slot more than the count, e.g.
                // 1080 px and 3 groups gives 1080 / 4 = 270 px; five or more give 1080 / 5 = 216
                // px each, so groups past the fifth scroll.
                itemWidth = screenWidth / (size + 1);
            } else {
                itemWidth =  screenWidth / 5;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_group_emoji, parent, false);
        return new GroupEmojiViewHolder(view);
    }

    public int getItemWidth() {
        return itemWidth;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Set on every bind because setGroups may have changed the width and holders are reused.
        holder.itemView.getLayoutParams().width = itemWidth;
        GroupVo groupVo = groups.get(position);
        String resName = groupVo.getResName();
        if (position == selectedPosition) {
            ((GroupEmojiViewHolder) holder).root.setBackgroundResource(R.color.group_layout_selected_color);
        } else {
            ((GroupEmojiViewHolder) holder).root.setBackgroundResource(R.color.group_layout_normal_color);
        }
        if (!TextUtils.isEmpty(resName)) {
            int id = ResourceUtils.getResourceId(context, "drawable", resName);
            // Clears any Glide request still pending on this view so a late load cannot replace
            // the resource image set next.
            Glide.clear(((GroupEmojiViewHolder) holder).icon);
            ((GroupEmojiViewHolder) holder).icon.setImageResource(id);
        } else {
            // Without a resource name, the selected cell loads the selected-state icon and others
            // the unselected one; ic_kaomoji shows while loading or on error.
            if (position == selectedPosition) {
                Glide.with(context).load(groupVo.getIconSel()).placeholder(R.drawable.ic_kaomoji)
                        .error(R.drawable.ic_kaomoji).into(((GroupEmojiViewHolder) holder).icon);
            } else {
                Glide.with(context).load(groupVo.getIconUnSel()).placeholder(R.drawable.ic_kaomoji)
                        .error(R.drawable.ic_kaomoji).into(((GroupEmojiViewHolder) holder).icon);
            }
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public GroupVo getItem(int position) {
        return groups.get(position);
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void selectGroup(int position) {
        // Rebinds only that row; NO_POSITION is ignored.
        if (position != RecyclerView.NO_POSITION)
            notifyItemChanged(position);
    }

    public void setListener(ItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    public class GroupEmojiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RelativeLayout root;
        private ImageView icon;

        public GroupEmojiViewHolder(View itemView) {
            super(itemView);
            root = (RelativeLayout) itemView.findViewById(R.id.emoji_group_layout);
            icon = (ImageView) itemView.findViewById(R.id.emoji_group_iv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position may be NO_POSITION while the row is being removed.
            if (listener != null)
                listener.onItemClick(GroupEmojiAdapter.this, v, getAdapterPosition());
        }
    }

}
