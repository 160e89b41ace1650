/*
 * Shows a strip of emoji icons, decoding each bitmap from path + separator + resName on every
 * bind. The item at selectedPosition is drawn large with no background; every other item is drawn
 * small on a rounded background. The list is kept by reference, so the caller's edits appear after
 * refresh. Selection is changed with setSelectedPosition followed by refresh. Taps on TYPE_EMPTY
 * items are ignored; other taps go to the ItemClickListener with the adapter position.
 */
package com.rennemex.bmoji.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rennemex.bmoji.R;
import com.rennemex.bmoji.entity.EmojiVo;
import com.rennemex.bmoji.listener.ItemClickListener;
import com.rennemex.bmoji.utils.BitmapUtils;

import java.io.File;
import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String CLASS_NAME = EmojiAdapter.class.getName();

    private Context context;
    private LayoutInflater inflater;
    /**
     * Shares the caller's list instead of copying it.
     */
    private List<EmojiVo> emojis;
    /**
     * emoji选择当前position
     */
    private int selectedPosition = -1;
    /**
     * Reassigned on each bind to the bound icon's own LayoutParams, which are then changed in
     * place.
     */
    private RelativeLayout.LayoutParams iconParams;
    private int smallSize, largeSize;
    private ItemClickListener itemClickListener;

    public EmojiAdapter(Context context, List<EmojiVo> emojis) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.emojis = emojis;
        smallSize = (int) this.context.getResources().getDimension(R.dimen.animoji_emoji_icon_small);
        largeSize = (int) this.context.getResources().getDimension(R.dimen.animoji_emoji_icon_large);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_live2d_emoji, parent, false);
        return new EmojiViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        EmojiVo emojiVo = getEmoji(position);

        EmojiViewHolder emojiViewHolder = (EmojiViewHolder) viewHolder;
        // Stored on the holder so onClick can check the type of the item it shows.
        emojiViewHolder.emoji = emojiVo;
        iconParams = (RelativeLayout.LayoutParams) emojiViewHolder.icon.getLayoutParams();

        // path "/e" and resName "smile.png" give "/e/smile.png" with the platform separator.
        String resPath = emojiVo.getPath() + File.separator + emojiVo.getResName();

        if (emojiVo != null) {
            Bitmap tempBitmap = null;
            if (emojiVo.getType() == EmojiVo.TYPE_EMPTY) {
                tempBitmap = BitmapUtils.decodeBitmap(context, resPath);
                iconParams.height = largeSize;
                iconParams.width = largeSize;
                emojiViewHolder.icon.setLayoutParams(iconParams);
            } else if (emojiVo.getType() == EmojiVo.TYPE_LOCAL) {
                     tempBitmap = BitmapUtils.decodeBitmap(context, resPath);
            }
            // A failed decode leaves the previous bitmap in the view.
            if (tempBitmap != null) {
                emojiViewHolder.icon.setImageBitmap(tempBitmap);
            }
        }

        // Runs after the type branch, so this size wins: an unselected TYPE_EMPTY item first set
        // large ends up small.
        if (position == selectedPosition) {
            iconParams.height = largeSize;
            iconParams.width = largeSize;
            emojiViewHolder.icon.setLayoutParams(iconParams);
            emojiViewHolder.itemView.setBackground(null);
        } else {
            iconParams.height = smallSize;
            iconParams.width = smallSize;
            emojiViewHolder.icon.setLayoutParams(iconParams);
            emojiViewHolder.itemView.setBackgroundResource(R.drawable.bg_animoji_icon);
        }

        emojiViewHolder.icon.setAdjustViewBounds(true);
    }

    @Override
    public int getItemCount() {
        // A null list shows zero items.
        return emojis == null ? 0 : emojis.size();
    }

    public EmojiVo getEmoji(int position) {
        return emojis.get(position);
    }

    /**
     * Only stores the position; call refresh to redraw.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    /** Rebinds every item, e.g. after the selection moved. */
    public void refresh() {
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public class EmojiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView icon;
        private EmojiVo emoji;

        public EmojiViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_live2d_icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps on placeholder items are ignored.
            if (this.emoji.getType() == EmojiVo.TYPE_EMPTY) {
                return;
            }
            if (itemClickListener != null) {
                itemClickListener.onItemClick(EmojiAdapter.this, v, getAdapterPosition());
            }
        }
    }

}
