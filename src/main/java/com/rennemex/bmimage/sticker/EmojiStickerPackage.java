/*
 * Adds an icon name, a face flag and a root path to StickerPackage, which StickerPackageMerger
 * reads to build icon file paths.
 */
package com.rennemex.bmimage.sticker;

public class EmojiStickerPackage extends StickerPackage {
    public String icon;
    /**
     * Boxed, so it may be null, and the merger treats null as false.
     */
    public Boolean isFace;
    private String rootPath;
    private float startTime;

    /**
     * Returns the inherited fshContent.
     */
    public String getShaderCode() {
        return this.fshContent;
    }

    public void updateDuration(float totalTime) {
    }

    public void updateStartTime(float startTime) {
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String path) {
        rootPath = path;
    }

    public float getStartTime() {
        return startTime;
    }

    private void setStartTime(float time) {
        startTime = time;
    }
}
