/*
 * Describes one downloadable or local emoji resource. Gson maps the JSON keys "package" and "icon"
 * to the download and preview URLs. The static helpers find or flatten emojis within GroupVo lists
 * by matching their path. type controls where getCutoutBackground loads its background from.
 */
package com.rennemex.bmoji.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.rennemex.bmoji.utils.BitmapUtils;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * emoji实体
 *
 */

public class EmojiVo implements Serializable, Cloneable {

    /**
     * Values for downloadStatus.
     */
    public static final int STATUS_NOT_DOWNLOADED = 0;
    public static final int STATUS_DOWNLOADED = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_DOWNLOAD_FAILED = 3;


    @SerializedName("package")
    private String downloadUrl;
    @SerializedName("icon")
    private String preImgUrl;
    private String md5;
    private String resName;
    private String description;

    private String path;
    private String cutoutBackground;
    private int downloadStatus;
    private int type;
    /**
     * Values for type. getCutoutBackground only distinguishes TYPE_NET from the rest.
     */
    public static final int TYPE_DIY_APP = 3;
    public static final int TYPE_DIY_USER = 2;
    public static final int TYPE_NET = 0;
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_EMPTY = -1;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getResName() {
        return resName;
    }

    /**
     * For TYPE_NET, reads "cutout_bg/bg.png" under path from disk. For other types, loads the
     * asset named by cutoutBackground under path. Returns null when the file is missing or
     * cutoutBackground is null.
     */
    public Bitmap getCutoutBackground() {
        Bitmap bgBitmap = null;
        if (type == TYPE_NET) {
            String bgPath = path + File.separator + "cutout_bg/bg.png";
            File bgFile = new File(bgPath);
            if (bgFile.exists()) {
                bgBitmap = BitmapFactory.decodeFile(bgPath);
            }
        } else {
            if (cutoutBackground != null) {
                bgBitmap = BitmapUtils.loadAssetBitmap(path + File.separator + cutoutBackground);
            }
        }
        return bgBitmap;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public String getPreImgUrl() {
        return preImgUrl;
    }

    public void setPreImgUrl(String preImgUrl) {
        this.preImgUrl = preImgUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Compares each entry's path, not its name, to emojiName with equals, so every path in the
     * list must be non-null. An empty list gives false.
     */
    public static boolean isContains(List<EmojiVo> emojiVos, String emojiName) {
        boolean isContain = false;
        for (EmojiVo emojiVo : emojiVos) {
            if (emojiVo.getPath().equals(emojiName)) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * Object.clone makes a shallow field copy. Because the class implements Cloneable, the catch
     * branch does not run in practice, and a non-null copy is returned.
     */
    @Override
    public Object clone() {
        EmojiVo emojiVo = null;
        try {
            emojiVo = (EmojiVo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return emojiVo;
    }

    /**
     * Flattens the groups in order into one list and drops entries whose path is null or empty.
     * Each group's compList must be non-null.
     */
    public static List<EmojiVo> groupListToEmojiList(List<GroupVo> groupVos) {
        List<EmojiVo> emojiVos = new ArrayList<>();
        for (GroupVo groupVo : groupVos) {
            List<EmojiVo> compVos = groupVo.getCompList();
            for (EmojiVo emojiVo : compVos) {
                if (!TextUtils.isEmpty(emojiVo.getPath())) {
                    emojiVos.add(emojiVo);
                }
            }
        }

        return emojiVos;
    }

    /**
     * Returns the first emoji across all groups whose path equals emojiName, or null if none
     * matches.
     */
    public static EmojiVo getEmojiVobyName(List<GroupVo> groupVos, String emojiName) {
        EmojiVo emojiVo = null;
        for (GroupVo vo : groupVos) {
            List<EmojiVo> compVos = vo.getCompList();
            for (EmojiVo emoji : compVos) {
                if (emoji.getPath().equals(emojiName)) {
                    return emoji;
                }
            }
        }
        return emojiVo;
    }

    /**
     * Leaves out description and cutoutBackground.
     */
    @Override
    public String toString() {
        return "EmojiVo{" +
                "path='" + path + '\'' +
                ", type=" + type +
                ", resName='" + resName + '\'' +
                ", preImgUrl='" + preImgUrl + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", md5='" + md5 + '\'' +
                ", downloadStatus=" + downloadStatus +
                '}';
    }


}
