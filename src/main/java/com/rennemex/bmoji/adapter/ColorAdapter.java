/*
 * Draws a fixed palette of seven colored dots. Tapping a dot stores its index, rebinds every dot
 * so only that one shows as selected, and passes the color value to the listener.
 */
package com.rennemex.bmoji.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rennemex.bmoji.R;
import com.rennemex.bmoji.view.ColorfulDotView;

/**
 * Description:colorful dot adapter
 */
public class ColorAdapter extends RecyclerView.Adapter {
    /**
     * Array order is the display order; position 0 is white.
     */
    public static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA};

    private Context context;
    /**
     * Holds an index into COLORS, not a color value. It starts at 0, so the white dot shows as
     * selected before any tap.
     */
    private int selectedColor;
    private OnColorSelectedListener colorListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindColor((ColorViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createColorHolder(parent, viewType);
    }

    public ColorAdapter(Context context) {
        this.context = context;
    }

    public ColorViewHolder createColorHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_colorful_dot, parent, false);
        return new ColorViewHolder(rootView);
    }

    /**
     * position is always below COLORS.length because getItemCount returns that length.
     */
    public void bindColor(ColorViewHolder holder, int position) {
        holder.setColor(COLORS[position]);
    }

    @Override
    public int getItemCount() {
        return COLORS.length;
    }

    public void setColorListener(OnColorSelectedListener listener) {
        this.colorListener = listener;
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder {

        ColorfulDotView colorView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            colorView = (ColorfulDotView) itemView.findViewById(R.id.color_view);
            colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 means the holder has no position at the moment, so the tap is ignored.
                    int pos = ColorViewHolder.this.getAdapterPosition();
                    if (pos != -1) {
                        selectedColor = pos;
                        // A full rebind is needed so the previously selected dot also redraws as
                        // unselected.
                        ColorAdapter.this.notifyDataSetChanged();
                        if (colorListener != null) {
                            colorListener.onColorSelected(COLORS[pos]);
                        }
                    }
                }
            });
        }

        public void setColor(int color) {
            Log.e("setColor", String.format("", color));
            // The selected state comes from comparing the stored index with this holder's current
            // position during the bind.
            colorView.setSelected(selectedColor == getAdapterPosition());
            colorView.setColor(color);
        }
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
