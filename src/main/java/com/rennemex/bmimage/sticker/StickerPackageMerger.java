/*
 * Combines several emoji sticker packages into one StickerPackage. mergePackagesWithContent takes
 * the largest frame count and the largest total duration, and appends each package's non-null item
 * and animated-item lists. It also gathers icon paths: one face icon plus the rest as overlays,
 * which the result's createEmojiIconAsync can compose.
 */
package com.rennemex.bmimage.sticker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class StickerPackageMerger {
    /**
     * Passes null as vshContent.
     */
    public StickerPackage mergePackages(ConcurrentHashMap<String, EmojiStickerPackage> stickers, String shaderCode) {
        return mergePackagesWithContent(stickers, shaderCode, null);
    }

    public StickerPackage mergePackagesWithContent(ConcurrentHashMap<String, EmojiStickerPackage> stickers, String fshContent, String vshContent) {
        Iterator<EmojiStickerPackage> iterator = stickers.values().iterator();
        StickerPackage target = new StickerPackage();

        // An empty map gives a StickerPackage with null item lists, zero frames and no icon names.
        if (iterator.hasNext()) {
            target.items = new ArrayList<StickerItem>();
            target.animateItems = new ArrayList<AnimateStickerItem>();
            target.fshContent = fshContent;
            target.vshContent = vshContent;
            int frames = 0;
            double duration = 0;
            Boolean hasFace = false;
            ArrayList<String> iconResNames = new ArrayList<String>();
            String iconFaceResName = "";

            // ConcurrentHashMap iteration order isn't fixed, so item and icon order follow the
            // map. If several packages are faces, the last one visited sets the face icon.
            while (iterator.hasNext()) {
                EmojiStickerPackage emojiStickerPackage = iterator.next();
                if (emojiStickerPackage != null) {
                    // Example: packages with frames 30 and duration 1.5, and with frames 45 and
                    // duration 1.0, give frames 45 and duration 1.5.
                    if (emojiStickerPackage.frames > frames) {
                        frames = emojiStickerPackage.frames;
                    }
                    if (emojiStickerPackage.totalDuration > duration) {
                        duration = emojiStickerPackage.totalDuration;
                    }
                    if (emojiStickerPackage.items != null) {
                        target.items.addAll(emojiStickerPackage.items);
                    }
                    if (emojiStickerPackage.animateItems != null) {
                        target.animateItems.addAll(emojiStickerPackage.animateItems);
                    }

                    if (emojiStickerPackage.isFace != null && emojiStickerPackage.isFace) {
                        hasFace = true;
                        // The path is root path, slash, icon name and ".png"; root "pack" and icon
                        // "smile" give "pack/smile.png".
                        iconFaceResName = String.format("%s/%s.png", emojiStickerPackage.getRootPath(), emojiStickerPackage.icon);
                    } else {
                        if (emojiStickerPackage.icon != null)
                            iconResNames.add(String.format("%s/%s.png", emojiStickerPackage.getRootPath(), emojiStickerPackage.icon));
                    }
                }
            }

            if (!hasFace) {
                // Used when no package is a face, so the result still has a base image name for
                // composing.
                iconFaceResName = "emojiStickers/diy_face_normal.png";
            }

            target.frames = frames;
            target.totalDuration = duration;
            target.setIconResNameList(iconResNames);
            target.setIconFaceResName(iconFaceResName);
        }
        return target;
    }
}
