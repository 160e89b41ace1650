/*
 * Holds one stored composed emoji: the row id, the resource paths joined into one string, the
 * directory and name of its icon, and a date used for ordering. The list constructor joins the
 * paths with "@@" before storing them. The DAO uses the all-field constructor and the setters to
 * rebuild rows read from the cursor.
 */
package com.rennemex.bmoji.dao;

import java.util.Date;
import java.util.List;

public class DiyComposeParts {
    /**
     * Null until the row is inserted; the DAO then stores the new row id here.
     */
    private Long id;

    /**
     * Key used by DiyComposePartsManager to find, touch and delete a row, so two lists joining to
     * the same string count as the same emoji.
     */
    private String resPathListStr;
    private String generatedIconPath;
    private String iconName;

    /**
     * Stored as epoch milliseconds in a column with a unique index, so no two rows can hold the
     * same millisecond.
     */
    private Date date;

    /**
     * resPathList -> resPathListStr 已提前转为str
     */
    public DiyComposeParts(List<String> resPathList, String generatedIconPath, String iconName, Date date) {
        this.resPathListStr = join(resPathList);
        this.generatedIconPath=generatedIconPath;
        this.iconName = iconName;
        this.date = date;
    }

    public DiyComposeParts(Long id, String generatedIconPath, String iconName,
            String resPathListStr, Date date) {
        this.id = id;
        this.generatedIconPath = generatedIconPath;
        this.iconName = iconName;
        this.resPathListStr = resPathListStr;
        this.date = date;
    }

    public DiyComposeParts() {
    }


    public static String join(List<String> list){
        StringBuilder result = new StringBuilder("");
        int index=0;
        for (String s:list){
            index+=1;
            result.append(s);
            if (index<list.size()){
                result.append("@@");
            }
        }
        return result.toString();
    }


    public String getIconName() {
        return this.iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }


    public String getResPathListStr() {
        return this.resPathListStr;
    }

    public void setResPathListStr(String resPathListStr) {
        this.resPathListStr = resPathListStr;
    }


    public String getGeneratedIconPath() {
        return this.generatedIconPath;
    }

    public void setGeneratedIconPath(String generatedIconPath) {
        this.generatedIconPath = generatedIconPath;
    }


    public Date getDate() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getId() {
        return this.id;
    }


    public void setId(Long id) {
        this.id = id;
    }

}
