/*
 * Represents one emoji group: Gson maps "text", "icon_sel" and "icon_unsel" to its name and icons,
 * and compList holds its emojis. The static helpers locate an emoji by path across a list of
 * groups.
 */
package com.rennemex.bmoji.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 表情组列表
 *
 */

public class GroupVo implements Serializable {
    @SerializedName("text")
    private String groupName;
    @SerializedName("icon_sel")
    private String iconSel;
    @SerializedName("icon_unsel")
    private String iconUnSel;
    private String resName;

    private List<EmojiVo> compList;
    /**
     * Starts at -1 until setId is called.
     */
    private int id=-1;

    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<EmojiVo> getCompList() {
        return compList;
    }

    /**
     * Returns the position of the first group holding an emoji with that path, or -1. For example,
     * with groups [A,B] and a match in B the result is 1; with no match, index reaches 2, which is
     * not below size 2, so the result is -1.
     */
    public static int getGroupIndexbyName(List<GroupVo> groupVos, String emojiName) {
        int index = 0;
        boolean find = false;
        for (GroupVo vo : groupVos) {
            List<EmojiVo> compVos = vo.getCompList();
            for (EmojiVo emojiVo : compVos) {
                if (emojiVo.getPath().equals(emojiName)) {
                    find = true;
                    break;
                }
            }

            if (find) {
                break;
            } else {
                index++;
            }
        }
        if (index >= groupVos.size()) {
            index = -1;
        }
        return index;
    }

    /**
     * Returns the emoji's position within its own group, not across all groups. For example, a
     * match as the third entry of the second group returns 2, so pair this with
     * getGroupIndexbyName.
     */
    public static int getEmojiVoIndexbyName(List<GroupVo> groupVos, String emojiName) {
        int index = -1;
        for (GroupVo vo : groupVos) {
            List<EmojiVo> compVos = vo.getCompList();
            index = 0;
            for (EmojiVo emojiVo : compVos) {
                if (emojiVo.getPath().equals(emojiName)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    public void setCompList(List<EmojiVo> compList) {
        this.compList = compList;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIconSel() {
        return iconSel;
    }

    public void setIconSel(String iconSel) {
        this.iconSel = iconSel;
    }

    public String getIconUnSel() {
        return iconUnSel;
    }

    public void setIconUnSel(String iconUnSel) {
        this.iconUnSel = iconUnSel;
    }


}
