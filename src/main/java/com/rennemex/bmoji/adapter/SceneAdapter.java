/*
 * Shows a strip of scene icons, decoded from path + separator + resName for types -1 and 1, with a
 * built-in image for TYPE_NONE. When no bitmap is produced for another type, the image is cleared
 * so the view does not keep an older one. Size comes from one of two centered LayoutParams built
 * in the constructor: large for selectedPosition, small for the rest. Taps on type -1 items are
 * ignored; other taps go to the ItemClickListener with the adapter position.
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
import com.rennemex.bmoji.entity.SceneVo;
import com.rennemex.bmoji.listener.ItemClickListener;
import com.rennemex.bmoji.utils.BitmapUtils;

import java.io.File;
import java.util.List;

public class SceneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String CLASS_NAME = SceneAdapter.class.getName();

    private Context context;
    private LayoutInflater inflater;
    private List<SceneVo> scenes;
    /**
     * -1 means no scene is selected, so every icon is drawn small.
     */
    private int selectedPosition=-1;
    private int smallSize,largeSize;
    private RelativeLayout.LayoutParams smallParams,largeParams;
    private ItemClickListener itemClickListener;

    public SceneAdapter(Context context, List<SceneVo> scenes) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.scenes = scenes;
        smallSize=(int) this.context.getResources().getDimension(R.dimen.animoji_emoji_icon_small);
        largeSize=(int)this.context.getResources().getDimension(R.dimen.animoji_emoji_icon_large);
        // Built once, each centering the icon in its parent, and reused on every bind.
        smallParams = new RelativeLayout.LayoutParams(smallSize, smallSize);
        smallParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        largeParams = new RelativeLayout.LayoutParams(largeSize, largeSize);
        largeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_live2d_scene, parent, false);
        return new SceneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SceneVo sceneVo = getScene(position);

        SceneViewHolder sceneViewHolder = (SceneViewHolder) viewHolder;
        // Stored on the holder so onClick can check the type of the scene it shows.
        sceneViewHolder.scene = sceneVo;
        String resPath = sceneVo.getPath() + File.separator + sceneVo.getResName();

        if (sceneVo != null) {
            Bitmap tempBitmap = null;
            // Type -1 items are decoded and given the large size. They are also the ones onClick
            // ignores.
            if (sceneVo.getType() == -1) {
                tempBitmap = BitmapUtils.decodeBitmap(context,resPath);
                sceneViewHolder.icon.setLayoutParams(largeParams);
            } else if (sceneVo.getType() == 1) {
                tempBitmap=BitmapUtils.decodeBitmap(context,resPath);
            } else if (sceneVo.getType() == SceneVo.TYPE_NONE){
                sceneViewHolder.icon.setImageResource(R.drawable.none_scene);
            }
            // A failed decode clears the image, except for TYPE_NONE, which has already set its
            // own drawable.
            if (tempBitmap != null) {
                sceneViewHolder.icon.setImageBitmap(tempBitmap);
            } else if (sceneVo.getType() != SceneVo.TYPE_NONE) {
                sceneViewHolder.icon.setImageDrawable(null);
            }
        }

        // Runs last, so the selection decides the final size even for type -1 items.
        if(selectedPosition==position){
            sceneViewHolder.icon.setLayoutParams(largeParams);
        }else{
            sceneViewHolder.icon.setLayoutParams(smallParams);
        }
    }

    @Override
    public int getItemCount() {
        return scenes == null ? 0 : scenes.size();
    }

    /**
     * Returns null for a null list or a position at or past the end instead of throwing.
     */
    public SceneVo getScene(int position) {
        return (scenes==null || position >= scenes.size()) ?  null : scenes.get(position);
    }

    /**
     * Only stores the position; call refresh to redraw.
     */
    public void setSelectedPosition(int position){this.selectedPosition=position;}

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

    public class SceneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView icon;
        private SceneVo scene;
        public SceneViewHolder(View itemView) {
            super( itemView);
            icon= (ImageView) itemView.findViewById(R.id.iv_live2d_icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps on type -1 scenes never reach the listener.
            if (this.scene.getType() == -1) {
                return;
            }
            if (itemClickListener != null) {
                itemClickListener.onItemClick(SceneAdapter.this, v, getAdapterPosition());
            }
        }
    }
}
