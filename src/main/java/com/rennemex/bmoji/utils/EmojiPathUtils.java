package com.rennemex.bmoji.utils;

import com.rennemex.bmoji.dao.DiyComposePartsManager;
import com.rennemex.bmoji.entity.EmojiVo;
import com.rennemex.bmoji.entity.GroupVo;

import java.util.ArrayList;
import java.util.List;

public class EmojiPathUtils {

    /**
     * Rewrites each part of a composed path ("@@"-joined) for logging: a downloaded part of the
     * groups becomes "sticker/" plus its description, as single stickers are logged; other parts
     * stay as they are.
     */
    public static String toRelativePath(List<GroupVo> groups, String absPath) {
        List<String> parts = new ArrayList<>();
        // Each part is mapped on its own, so the result keeps the count and order of the parts.
        for (String part : DiyComposePartsManager.split(absPath)) {
            parts.add(toRelativePart(groups, part));
        }
        return DiyComposePartsManager.join(parts);
    }

    private static String toRelativePart(List<GroupVo> groups, String part) {
        for (GroupVo group : groups) {
            // Groups without a list are skipped rather than failing.
            if (group.getCompList() == null) {
                continue;
            }
            for (EmojiVo emoji : group.getCompList()) {
                // Only downloaded stickers are rewritten, and the first match in group order wins.
                if (emoji.getType() == EmojiVo.TYPE_NET && part.equals(emoji.getPath())) {
                    return "sticker/" + emoji.getDescription();
                }
            }
        }
        return part;
    }
}
