/*
 * Describes one sticker layer and supplies its frame images. Public fields hold the item's
 * settings, and the fromInt helpers turn int codes into enums, throwing on unknown values.
 * loadFileList records where the frames live and their sorted file names; setCurrentFrameIndex
 * then picks a frame, and getCurrentBitmap decodes just that file into the previous frame's bitmap
 * memory. loadTextureFileList instead decodes every frame into mTextureList, which
 * clearTextureList recycles. The frame index is guarded by lockObj so it can be set and read from
 * different threads.
 */
package com.rennemex.bmimage.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.rennemex.bmimage.util.AssetCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class StickerItem implements Serializable {
    public enum SKStickerItemType {
        SKStickerItemTypeFace, SKStickerItemTypeScreen;

        /**
         * Only 0 and 1 are accepted. getStickerItemType passes type here, so any other stored
         * value makes it throw.
         */
        public static SKStickerItemType fromInt(int ordinal) {
            switch (ordinal) {
                case 0:
                    return SKStickerItemTypeFace;
                case 1:
                    return SKStickerItemTypeScreen;
                default:
                    throw new IllegalStateException(ordinal + " is an unknown ItemType. ");
            }
        }
    }

    public enum SKStickerItemTriggerType {
        SKStickerItemTriggerTypeNormal, SKStickerItemTriggerTypeFace, SKStickerItemTriggerTypeMouthOpen, SKStickerItemTriggerTypeBlink, SKStickerItemTriggerTypeFrown;

        /**
         * Maps 0 to 4 in declaration order, and anything else throws IllegalStateException.
         */
        public static SKStickerItemTriggerType fromInt(int ordinal) {
            switch (ordinal) {
                case 0:
                    return SKStickerItemTriggerTypeNormal;
                case 1:
                    return SKStickerItemTriggerTypeFace;
                case 2:
                    return SKStickerItemTriggerTypeMouthOpen;
                case 3:
                    return SKStickerItemTriggerTypeBlink;
                case 4:
                    return SKStickerItemTriggerTypeFrown;
                default:
                    throw new IllegalStateException(ordinal + " is an unknown TriggerType. ");
            }
        }
    }

    public enum SKStickerItemAlignPosition {
        SKStickerItemAlignPositionTop, SKStickerItemAlignPositionLeft, SKStickerItemAlignPositionBottom, SKStickerItemAlignPositionRight, SKStickerItemAlignPositionCenter, SKStickerItemAlignPositionStretchFull;

        /**
         * Maps 0 to 5 in declaration order, so an alignPos of 5 gives StretchFull. Other values
         * throw.
         */
        public static SKStickerItemAlignPosition fromInt(int ordinal) {
            switch (ordinal) {
                case 0:
                    return SKStickerItemAlignPositionTop;
                case 1:
                    return SKStickerItemAlignPositionLeft;
                case 2:
                    return SKStickerItemAlignPositionBottom;
                case 3:
                    return SKStickerItemAlignPositionRight;
                case 4:
                    return SKStickerItemAlignPositionCenter;
                case 5:
                    return SKStickerItemAlignPositionStretchFull;
                default:
                    throw new IllegalStateException(ordinal + " is an unknown AlignPosition. ");
            }
        }
    }

    public List<Integer> alignIndexes;

    /**
     * Stored as a raw int and converted by getAlignPos on each call.
     */
    public int alignPos;

    public int frames;

    public int height;

    public boolean triggered;

    public String folder;

    public int loopCountdown;

    public float frameDuration;

    public float offsetX;

    public float offsetY;

    public SKStickerItemTriggerType triggerType;

    public double startTime;

    /**
     * Raw code read by getStickerItemType: 0 is face, 1 is screen.
     */
    public int type;

    public int width;

    public float scaleHeight;
    public float scaleWidth;
    public String rootFolder;

    /**
     * -1 means no frame is selected. Both load methods reset the index to it, so getCurrentBitmap
     * returns null until an index is set.
     */
    private int mCurrentFrameIndex = -1;
    final private Object lockObj = new Object();
    
    private boolean mIsAsset;
    /**
     * Sorted frame names from loadFileList, which getCurrentBitmap indexes with
     * mCurrentFrameIndex.
     */
    private String[] mTextureFilesList;
    /**
     * Frames decoded by loadTextureFileList, held here until clearTextureList recycles them.
     */
    private List<Bitmap> mTextureList;
    private Context mContext;
    private String mDefaultRootPath;
    /**
     * The last frame decoded by getCurrentBitmap. It is passed back as inBitmap so the next frame
     * is decoded into the same memory.
     */
    private Bitmap current;
    
    /**
     * Sorts in plain lexicographic order, not numeric: "f10.png" comes before "f2.png". Frame
     * names therefore need zero padding, such as "f02.png", to play in order.
     */
    static class NameComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            String s1 = (String) o1;
            String s2 = (String) o2;
            return s1.compareTo(s2);
        }

    }

    private boolean hasOwnRootFolder() {
        return (rootFolder != null && rootFolder.length() > 0);
    }

    public int getCurrentFrameIndex() {
        synchronized (lockObj) {
            return this.mCurrentFrameIndex;
        }
    }

    public void setCurrentFrameIndex(int index) {
        synchronized (lockObj) {
            mCurrentFrameIndex  = index;
        }
    }

    public SKStickerItemType getStickerItemType() {
        return SKStickerItemType.fromInt(this.type);
    }

    public SKStickerItemAlignPosition getAlignPos() {
        return SKStickerItemAlignPosition.fromInt(alignPos);
    }

    /**
     * The outer loop repeats the full pass count times, but only the first pass recycles anything,
     * since recycleBitmap skips bitmaps that are already recycled. Null entries left by failed
     * decodes are skipped too.
     */
    public void clearTextureList() {
        if (null != mTextureList) {
            final int count = mTextureList.size();
            for (int i = 0; i < count; i++) {
                final List<Bitmap> list = mTextureList;
                for (Bitmap bitmap : list) {
                    recycleBitmap(bitmap);
                }
            }
            mTextureList = null;
        }
    }

    private void recycleBitmap(final Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public Bitmap getCurrentBitmap() {
        Bitmap result = null;

        // All of these come from loadFileList. mDefaultRootPath must be non-empty even when
        // rootFolder overrides it.
        if (TextUtils.isEmpty(mDefaultRootPath) || TextUtils.isEmpty(folder) || null == mTextureFilesList || 0 >= mTextureFilesList.length ) {
            return result;
        }

        String fullFileName = null;
        // The index is read and the path built under the lock, so a concurrent
        // setCurrentFrameIndex can't change the index between the bounds check and the array read.
        // Decoding then runs outside the lock.
        synchronized (lockObj) {
            if (mCurrentFrameIndex < 0 || mCurrentFrameIndex >= mTextureFilesList.length) {
                return result;
            }

            // With rootFolder empty, mDefaultRootPath "stickers", folder "hat" and names ["0.png",
            // "1.png"], index 1 gives "stickers/hat/1.png".
            if (hasOwnRootFolder()) {
                fullFileName = String.format("%s/%s/%s", rootFolder, folder, mTextureFilesList[mCurrentFrameIndex]);
            } else {
                fullFileName = String.format("%s/%s/%s", mDefaultRootPath, folder, mTextureFilesList[mCurrentFrameIndex]);
            }
        }

        try {
            InputStream inputStream = null;
            if (mIsAsset) {
                inputStream = mContext.getResources().getAssets().open(fullFileName);
            } else {
                inputStream = new FileInputStream(fullFileName);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            // Reusing current writes the new frame into the previous frame's bitmap. A bitmap
            // returned earlier therefore changes content after the next call, so callers must not
            // keep it as a separate image.
            options.inBitmap = current;
            try {
                current = BitmapFactory.decodeStream(inputStream, null, options);
            } catch (Exception e) {
                current = BitmapFactory.decodeStream(inputStream);
            }
            inputStream.close();
            
            result = current;
        } catch (IOException exp) {
            exp.printStackTrace();
        }

        return result;
    }
    
    /**
     * Decodes every frame into memory at once. The names are listed from assets or from the folder
     * on disk, as isAssetFile says.
     */
    public List<Bitmap> loadTextureFileList(Context context, String defaultRootFolder, boolean isAssetFile) {
        List<Bitmap> result = null;
        setCurrentFrameIndex(-1);

        // An empty folder returns before mTextureList is touched, so any older list is kept.
        if (folder == null || folder.length() == 0) {
            return null;
        }
    
        try {
            // Only defaultRootFolder is used here; rootFolder does not apply to this method.
            String fileNames[] = isAssetFile ? context.getResources().getAssets().list(String.format("%s/%s", defaultRootFolder, folder))
                    : new File(String.format("%s/%s", defaultRootFolder, folder)).list();
            // File.list gives null for a missing folder, where the asset listing gives no names.
            if (fileNames == null) {
                return null;
            }
            // The list is replaced before decoding starts. If an IOException stops the loop, the
            // method returns null, while mTextureList keeps the frames decoded so far and
            // clearTextureList can still recycle them.
            mTextureList = new ArrayList<Bitmap>();
            Arrays.sort(fileNames, new NameComparator());
            
            for (String fileName : fileNames) {
                InputStream inputStream = null;
                if (isAssetFile)
                    inputStream = context.getResources().getAssets().open(String.format("%s/%s/%s", defaultRootFolder, folder, fileName));
                else {
                    File file = new File(String.format("%s/%s/%s", defaultRootFolder, folder, fileName));
                    inputStream = new FileInputStream(file);
                }
             
                // A file that doesn't decode adds null, which keeps list positions aligned with
                // the sorted names.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                mTextureList.add(bitmap);
                inputStream.close();
            }
            result = mTextureList;
        } catch (IOException exp) {
            exp.printStackTrace();
        }
        
        return result;
    }

    public void loadFileList(Context context, String defaultRootFolder, boolean isAssetFile) {
        setCurrentFrameIndex(-1);
        
        // These three values are kept for getCurrentBitmap, which later opens each frame through
        // the same source.
        mDefaultRootPath = defaultRootFolder;
        mContext = context;
        mIsAsset = isAssetFile;

        if (folder == null || folder.length() == 0) {
            // Returning here keeps any name list from an earlier call, but getCurrentBitmap still
            // returns null while folder is empty.
            return;
        }

        if (mIsAsset) {
            String textureFolder = null;
            if (hasOwnRootFolder()) {
                textureFolder = String.format("%s/%s", rootFolder, folder);
            } else {
                textureFolder = String.format("%s/%s", defaultRootFolder, folder);
            }
            mTextureFilesList = AssetCache.listAssets(context, textureFolder);
        } else {
            // A rootFolder overrides the default root here too, where getCurrentBitmap reads the
            // frames.
            File file = new File(String.format("%s/%s", hasOwnRootFolder() ? rootFolder : defaultRootFolder, folder));
            mTextureFilesList = file.list();
        }
        
        // A null listing leaves mTextureFilesList null, and getCurrentBitmap then returns null.
        if (null != mTextureFilesList) {
            Arrays.sort(mTextureFilesList, new NameComparator());
        }
    }

}
