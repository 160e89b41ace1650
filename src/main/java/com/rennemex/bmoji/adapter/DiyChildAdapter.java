/*
 * Lists emoji items of two kinds: built-in ones drawn from a drawable named by resName, and
 * user-made ones loaded from a file at path/resName. Only built-in items show the highlight
 * background, and only at selectedPosition. setSelectedPosition just records the index. The caller
 * redraws the old and new rows with selectPosition, which notifies one row without changing the
 * stored index. Clicks are forwarded with the adapter position.
 */
package com.rennemex.bmoji.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rennemex.bmoji.R;
import com.rennemex.bmoji.entity.EmojiVo;
import com.rennemex.bmoji.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DiyChildAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<EmojiVo> items;
    /**
     * Starts at 0, so the first built-in item is highlighted before any selection.
     */
    private int selectedPosition = 0;
    private OnChildClickListener clickListener;


    public DiyChildAdapter(Context context, List<EmojiVo> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        setItems(items);
    }


    /**
     * Null becomes an empty list; otherwise the list is copied, so later edits by the caller do
     * not show.
     */
    public void setItems(List<EmojiVo> items) {
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = new ArrayList<>(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_child_diy, parent, false);
        return new DiyChildViewHolder(view);
    }

    /**
     * Items with an empty resName are skipped, and types other than the two below draw nothing, so
     * the view keeps its previous content.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EmojiVo emojiVo = items.get(position);
        String resName = emojiVo.getResName();
        if (!TextUtils.isEmpty(resName)) {
             int type = emojiVo.getType();
            ImageView iconView = ((DiyChildViewHolder) holder).icon;
            LinearLayout layout=((DiyChildViewHolder) holder).layout;
            if (type == EmojiVo.TYPE_LOCAL) {
                int resID = ResourceUtils.getResourceId(context, "drawable", resName);
                iconView.setImageResource(resID);
                if (position == selectedPosition) {
                    layout.setBackgroundResource(R.drawable.bg_diy_child_round_rect);
                } else {
                    layout.setBackground(null);
                }
            } else if (type == EmojiVo.TYPE_DIY_USER) {
                // path "/x/diy" with resName "a.png" gives "/x/diy/a.png".
                String resPath = String.format("%s/%s", emojiVo.getPath(), emojiVo.getResName());
                Uri uri = Uri.fromFile(new File(resPath));
                // User items never get the highlight background.
                layout.setBackground(null);
                iconView.setImageURI(uri);

            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public EmojiVo getItem(int position){
        return items.get(position);
    }

    /**
     * Only stores the index; nothing redraws until selectPosition or another notify runs.
     */
    public void setSelectedPosition(int position){this.selectedPosition =position;}

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Redraws a single row so it picks up the current selectedPosition; -1 is ignored.
     */
    public void selectPosition(int position) {
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    public void setClickListener(OnChildClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnChildClickListener {
        void onChildClick(RecyclerView.Adapter adapter, View view, int position);
    }

    public class DiyChildViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout layout;
        private ImageView icon;


        public DiyChildViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView.findViewById(R.id.diy_child_layout);
            icon = (ImageView) itemView.findViewById(R.id.diy_child_iv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The position can be -1 while the layout is changing, and the listener receives
                // it unchecked.
                clickListener.onChildClick(DiyChildAdapter.this, v, getAdapterPosition());
            }
        }

        public LinearLayout getLayout() {
            return layout;
        }

        public ImageView getIcon() {
            return icon;
        }
    }
}
