/*
 * Same JSON-mapped group shape as GroupVo, but holding SceneVo entries and without the index
 * helpers or Serializable.
 */
package com.rennemex.bmoji.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 表情组列表
 *
 */

public class SceneGroupVo {
    @SerializedName("text")
    private String groupName;
    @SerializedName("icon_sel")
    private String iconSel;
    @SerializedName("icon_unsel")
    private String iconUnSel;
    private String resName;

    private List<SceneVo> compList;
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

    public List<SceneVo> getCompList() {
        return compList;
    }

    public void setCompList(List<SceneVo> compList) {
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
