/*
 * Holds one sticker package's shader, item and timing data, plus subtitle and watermark bitmaps
 * and icon names kept alongside it. loadStickerItems and clearStickerItems pass through to each
 * StickerItem. createEmojiIconAsync hands the stored icon names to an EmojiIconCreator, whose
 * callback later receives the composed icon.
 */
package com.rennemex.bmimage.sticker;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StickerPackage implements Serializable {
    public String fsh;
    public List<String> filters;
    public List<AnimateStickerItem> animateItems;
    public List<StickerItem> items;
    public String name;
    public int previewFrames;
    public double totalDuration;
    public int version;
    public int frames;
    public String vsh;
    public String fshContent;
    public String vshContent;

    private Bitmap mSubtitleBitmap;
    private Bitmap mWaterMarkBitmap;
    private String iConFaceResName;
    private ArrayList<String> iConResNameList;

    public StickerPackage() {
    }

    public void setSubtitle(Bitmap bitmap) {
        mSubtitleBitmap = bitmap;
    }

    public Bitmap getWatermark() {
        return this.mWaterMarkBitmap;
    }

    public void setWatermark(Bitmap bitmap) {
        mWaterMarkBitmap = bitmap;
    }

    public Bitmap getSubtitle() {
        return this.mSubtitleBitmap;
    }

    /**
     * If the icon name list was never set, nothing runs and the callback is never called.
     */
    public void createEmojiIconAsync(Context context, BitmapCallback callback) {
        EmojiIconCreator emojiIconCreator = new EmojiIconCreator(context);
        emojiIconCreator.onItemsLoaded(iConFaceResName, getIconResNameList(), callback);

    }

    public String getIconFaceResName() {
        return iConFaceResName;
    }

    public void setIconFaceResName(String iConFaceResName) {
        this.iConFaceResName = iConFaceResName;
    }

    public ArrayList<String> getIconResNameList() {
        return iConResNameList;
    }

    public void setIconResNameList(ArrayList<String> iConResNameList) {
        this.iConResNameList = iConResNameList;
    }

    /**
     * Only records each item's frame location and names. Frames are decoded later, one at a time,
     * through getCurrentBitmap.
     */
    public void loadStickerItems(Context context, String defaultRootFolder, boolean isAssetFile) {
        if (items != null) {
            for (StickerItem item : items) {
                item.loadFileList(context, defaultRootFolder, isAssetFile);
            }
        }
    }
    /**
     * Recycles only frames loaded through loadTextureFileList, not the bitmaps returned by
     * getCurrentBitmap.
     */
    public void clearStickerItems() {
        if (items != null) {
            for (StickerItem item : items) {
                item.clearTextureList();
            }
        } 
    }
}
