/*
 * Holds three lists of AppVo share targets, grouped as Japanese, Chinese and other social apps.
 */
package com.rennemex.bmoji.entity;

import java.util.ArrayList;

/**
 * 分享列表信息
 */
public class ShareVo {
    /**
     * Each list is null until its setter is called, because the constructor leaves all three
     * unset.
     */
    private ArrayList<AppVo> japaneseSnsList;
    private ArrayList<AppVo> chinesecSnsList;
    private ArrayList<AppVo> otherSnsList;
    public ShareVo(){

    }

    public ArrayList<AppVo> getChinesecSnsList() {
        return chinesecSnsList;
    }

    public void setChinesecSnsList(ArrayList<AppVo> chinesecSnsList) {
        this.chinesecSnsList = chinesecSnsList;
    }

    public ArrayList<AppVo> getJapaneseSnsList() {
        return japaneseSnsList;
    }

    public void setJapaneseSnsList(ArrayList<AppVo> japaneseSnsList) {
        this.japaneseSnsList = japaneseSnsList;
    }

    public ArrayList<AppVo> getOtherSnsList() {
        return otherSnsList;
    }

    public void setOtherSnsList(ArrayList<AppVo> otherSnsList) {
        this.otherSnsList = otherSnsList;
    }


}
