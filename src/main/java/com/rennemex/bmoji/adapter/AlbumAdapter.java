/*
 * Shows saved album items, images and .mp4 videos, as fixed-height grid cells with a browse mode
 * (1) and a select mode (2) that shows a select icon on every cell. The list is set through
 * setAlbums, which either replaces everything or notifies only the rows whose paths changed. Every
 * bound holder is kept in boundHolders until it is recycled. This lets selection changes repaint
 * just the icons on live cells through refreshHolders instead of rebinding the list.
 * releaseHolders frees Glide targets and the two icon bitmaps when the list is finished with.
 */
package com.rennemex.bmoji.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.entity.AlbumVo;
import com.rennemex.bmoji.glide.GlideImageTarget;
import com.rennemex.bmoji.util.DisplayUtils;
import com.rennemex.bmoji.util.Logger;
import com.rennemex.bmoji.util.StorageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AlbumAdapter extends RecyclerView.Adapter {

    /**
     * Held weakly so the adapter does not keep the context alive; get() returns null once it has
     * been collected.
     */
    private WeakReference<Context> contextRef;
    private List<AlbumVo> albums;
    /**
     * Membership is tested with contains/remove, so it follows AlbumVo equality.
     */
    private List<AlbumVo> selectedAlbums;
    /**
     * Integer pixel height of each cell: with a 1080 px screen, 3 columns and 10 px spacing, (1080
     * - 4 * 10) / 3 = 346.
     */
    private int itemHeight;
    // 1: browsing, 2: selecting (select icons shown)
    private int selectMode = 1;
    private Bitmap selectedIcon;
    private Bitmap unselectedIcon;
    private WeakReference<AlbumClickListener> clickListener;
    private WeakReference<AlbumLongClickListener> longClickListener;
    /**
     * Holders currently showing data: added on bind and removed on recycle, so refreshHolders
     * reaches only live cells.
     */
    private Set<AlbumViewHolder> boundHolders = new HashSet<>();


    public interface AlbumClickListener {
        void onItemClick(int position, AlbumVo vo, int mode);
    }

    public interface AlbumLongClickListener {
        void onItemLongClick(int position, AlbumVo vo, int mode);
    }

    /**
     * Every holder comes from createAlbumHolder, so these casts hold.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onViewRecycled((AlbumViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAlbumHolder((AlbumViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlbumHolder(parent, viewType);
    }

    public AlbumAdapter(Context context, int columns, int space) {
        this.contextRef = new WeakReference<>(context);
        this.albums = new ArrayList<>(0);
        this.selectedAlbums = new ArrayList<>(0);
        this.itemHeight = (DisplayUtils.getScreenWidth() - (columns + 1) * space) / columns;
        selectedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_item_selected);
        unselectedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_item_unselected);
    }

    /**
     * Only a weak reference is kept, so the caller must hold the listener strongly or clicks
     * quietly stop being delivered.
     */
    public void setClickListener(AlbumClickListener clickListener) {
        this.clickListener = new WeakReference<>(clickListener);
    }

    public void setLongClickListener(AlbumLongClickListener longClickListener) {
        this.longClickListener = new WeakReference<>(longClickListener);
    }

    /**
     * A null or empty list clears the grid; any other list goes through the per-row diff in
     * updateAlbums.
     */
    public void setAlbums(List<AlbumVo> albums) {
        if (albums == null || albums.isEmpty()) {
            this.albums.clear();
            notifyDataSetChanged();
        } else {
            updateAlbums(albums);
        }
    }

    /**
     * Empties the selection and returns to browse mode, which hides every select icon.
     */
    public void resetSelection(RecyclerView recyclerView) {
        selectedAlbums.clear();
        setSelectMode(recyclerView, 1);
    }

    public void setSelectMode(RecyclerView recyclerView, int selectMode) {
        selectWithMode(recyclerView, selectMode, -1);
    }

    /**
     * A currentPosition of -1 or one out of range only switches the mode; a valid one also adds
     * that album, as in selectWithMode(rv, 2, 3), which enters select mode with item 3 already
     * chosen.
     */
    public void selectWithMode(RecyclerView recyclerView, int selectMode, int currentPosition) {
        this.selectMode = selectMode;
        if (currentPosition >= 0 && currentPosition < albums.size()) {
            selectedAlbums.add(albums.get(currentPosition));
        }
        refreshHolders(recyclerView);
    }

    /**
     * For each selected album with a path, this deletes the companion file in the "HAHAmojiGif"
     * external dir, named as the album file name minus its last character ("a.mp4" gives "a.mp"),
     * then deletes the album file. A row leaves the list only if deleting its own file succeeded.
     * The selection is emptied either way, but the mode is left unchanged.
     */
    public void deleteSelected() {
        if (!selectedAlbums.isEmpty()) {
            for (AlbumVo vo : selectedAlbums) {
                if (!TextUtils.isEmpty(vo.getPath())) {
                    File albumFile = new File(vo.getPath());
                    File gifFile = new File(StorageUtils.getExternalDir(contextRef.get(), "HAHAmojiGif") + File.separator
                            + albumFile.getName().substring(0, albumFile.getName().length() - 1));
                    // The result is ignored, so a missing companion file does not stop the album
                    // file from being deleted.
                    gifFile.delete();
                    boolean delete = albumFile.delete();
                    if (delete) {
                        albums.remove(vo);
                    }
                }
            }
        }
        selectedAlbums.clear();
        notifyDataSetChanged();
    }

    public void selectAll(RecyclerView recyclerView) {
        selectedAlbums.clear();
        selectedAlbums.addAll(albums);
        refreshHolders(recyclerView);
    }

    public void clearSelection(RecyclerView recyclerView) {
        selectedAlbums.clear();
        refreshHolders(recyclerView);
    }

    /**
     * Compares counts only, so an empty list with an empty selection also counts as all selected.
     */
    public boolean isAllSelected() {
        return selectedAlbums.size() == albums.size();
    }

    public boolean isNoneSelected() {
        return selectedAlbums.isEmpty();
    }

    public boolean isSelectMode() {
        return selectMode == 2;
    }

    /**
     * position must index albums. Only this cell's icon is redrawn, through the holder
     * RecyclerView currently has for that position.
     */
    public void toggleSelection(int position, RecyclerView recyclerView) {
        AlbumVo vo = albums.get(position);
        if (selectedAlbums.contains(vo)) {
            selectedAlbums.remove(vo);
        } else {
            selectedAlbums.add(vo);
        }
        AlbumViewHolder holder = (AlbumViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        updateSelectIcon(holder, albums.get(position));
    }

    /**
     * Iterates over a copy so the set can change during the loop. Holders whose position is -1
     * (pending removal) or past the list end are skipped, and any exception is swallowed.
     */
    public void refreshHolders(RecyclerView recyclerView) {
        Set<AlbumViewHolder> holders = new HashSet<>(boundHolders);
        try {
            for (AlbumViewHolder holder : holders) {
                if (holder != null) {
                    int pos = holder.getAdapterPosition();
                    if (pos >= 0 && pos < albums.size()) {
                        updateSelectIcon(holder, albums.get(pos));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A size change replaces the list and refreshes everything. At equal size, rows are compared
     * by path at each index; old [a,b,c] and new [a,x,c] give notifyItemChanged(1) only. A null
     * new path never counts as a change, and if no path differs the old list is kept as it is.
     */
    private void updateAlbums(List<AlbumVo> newAlbums) {
        if (newAlbums.size() != albums.size()) {
            this.albums.clear();
            this.albums.addAll(newAlbums);
            notifyDataSetChanged();
        } else {
            List<Integer> changedItems = new ArrayList<>();
            for (int i = 0; i < albums.size(); i++) {
                AlbumVo oldVo = this.albums.get(i);
                AlbumVo newVo = newAlbums.get(i);
                if (newVo.getPath() != null && !newVo.getPath().equals(oldVo.getPath())) {
                    changedItems.add(i);
                }
            }
            if (changedItems.size() > 0) {
                this.albums.clear();
                this.albums.addAll(newAlbums);
                for (Integer index : changedItems) {
                    notifyItemChanged(index);
                }
            }
        }
    }

    /**
     * The id is just the position, so it does not follow an item when rows move.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates with the application context and forces the cell height to itemHeight, creating
     * params if the inflated view has none.
     */
    public AlbumViewHolder createAlbumHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(BMojiApp.getInstance()).inflate(R.layout.item_ablum, parent, false);
        ViewGroup.LayoutParams params = rootView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        } else {
            params.height = itemHeight;
        }
        rootView.setLayoutParams(params);
        return new AlbumViewHolder(rootView);

    }

    /**
     * A path ending in ".mp4" is loaded by Glide straight into the ImageView and gets a duration
     * label. Any other path is loaded as a bitmap into the holder's GlideImageTarget. The path
     * must be non-null here.
     */
    public void bindAlbumHolder(AlbumViewHolder holder, int position) {
        boundHolders.add(holder);
        AlbumVo vo = albums.get(position);
        boolean hasDuration = vo.getPath().endsWith(".mp4");
        if (hasDuration) {
            loadImageView(contextRef.get(), vo.getPath(), holder.thumbnail);
            // Milliseconds are rounded up to whole seconds with a floor of 1: 1500 ms gives 2
            // ("00:02"), and 0 ms gives 1 ("00:01").
            float durationF= (float) Math.ceil(vo.getDuration() / 1000.0f);
            long durationLocal=durationF<1.0f?1:(long) durationF;
            holder.durationText.setText(formatDuration(durationLocal));
            holder.durationText.setVisibility(View.VISIBLE);
        } else {
            loadImageTarget(contextRef.get(), vo.getPath(),holder.imageTarget);
            holder.durationText.setVisibility(View.GONE);
        }
        updateSelectIcon(holder, vo);
        Logger.info("AlbumAdapter", "holder size:" + boundHolders.size());
    }

    /**
     * Formats seconds as mm:ss and drops whole hours: 3725 s gives (3725 % 3600) / 60 = 2 and 3725
     * % 60 = 5, so "02:05".
     */
    public static String formatDuration(long duration) {
        long second = duration % 60;
        return String.format(Locale.ENGLISH, "%02d:%02d", (duration %3600)/60,second);
    }

    /**
     * Stops tracking holders, clears the Glide targets of the cells still attached, then recycles
     * both select-icon bitmaps and nulls them.
     */
    public void releaseHolders(RecyclerView recyclerView) {
        boundHolders.clear();
        if (recyclerView != null) {
            for (int i = 0, childCount = recyclerView.getChildCount(); i < childCount; i++) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (holder != null && holder instanceof AlbumViewHolder) {
                    ((AlbumViewHolder) holder).releaseImage();
                }
            }
        }
        if (null != selectedIcon && !selectedIcon.isRecycled()) {
            selectedIcon.recycle();
            selectedIcon = null;
        }
        if (null != unselectedIcon && !unselectedIcon.isRecycled()) {
            unselectedIcon.recycle();
            unselectedIcon = null;
        }
    }

    /**
     * In browse mode the icon is hidden. In any other mode it is shown, with the bitmap chosen by
     * whether vo is selected.
     */
    private void updateSelectIcon(AlbumViewHolder holder, AlbumVo vo) {
        if (selectMode == 1) {
            holder.selectIcon.setVisibility(View.GONE);
        } else {
            holder.selectIcon.setVisibility(View.VISIBLE);
            if (selectedAlbums.contains(vo)) {
                holder.selectIcon.setImageBitmap(selectedIcon);
            } else {
                holder.selectIcon.setImageBitmap(unselectedIcon);
            }
        }
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView thumbnail;
        ImageView selectIcon;
        TextView durationText;
        GlideImageTarget imageTarget;


        public AlbumViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.img_album);
            this.selectIcon = (ImageView) itemView.findViewById(R.id.img_select);
            this.durationText =(TextView) itemView.findViewById(R.id.tv_video_time);
            this.imageTarget=new GlideImageTarget(thumbnail);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void releaseImage() {
            if(imageTarget!=null){imageTarget.clear();}

        }

        /**
         * Skips stale positions and a collected listener. It passes the current mode so the
         * listener can tell browse clicks from selection clicks.
         */
        @Override
        public void onClick(View v) {
            if (clickListener != null && clickListener.get() != null) {
                int pos = getAdapterPosition();
                if (pos >= 0 && albums.size() > pos) {
                    clickListener.get().onItemClick(pos, albums.get(pos), selectMode);
                }
            }
        }

        /**
         * Returns true, consuming the long press, only when a listener actually received it.
         */
        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null && longClickListener.get() != null) {
                int pos = getAdapterPosition();
                if (pos >= 0 && albums.size() > pos) {
                    longClickListener.get().onItemLongClick(pos, albums.get(pos), selectMode);
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Does nothing when the weakly held context is already gone.
     */
    private void loadImageTarget(Context context, String path,GlideImageTarget imageTarget) {
        if (context != null) {
            com.bumptech.glide.Glide.with(context).load(path).asBitmap().placeholder(R.drawable.bg_album_rect).centerCrop().into(imageTarget);
        }
    }

    private void loadImageView(Context context, String path,ImageView view) {

            com.bumptech.glide.Glide.with(context).load(path).placeholder(R.drawable.bg_album_rect).centerCrop().into(view);

    }


    /**
     * Drops the Glide request and stops tracking the holder, so refreshHolders no longer touches a
     * recycled view.
     */
    public void onViewRecycled(AlbumViewHolder holder) {
        super.onViewRecycled(holder);
        holder.releaseImage();
        boundHolders.remove(holder);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }
}
