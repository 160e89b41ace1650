package com.rennemex.bmoji.entity;

/**
 * 相册中的一项：HAHAmoji 里的 gifx 或 video 里的 mp4
 */
public class AlbumVo {
    private String path;
    private long ldate;
    private long duration;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getLdate() {
        return ldate;
    }

    public void setLdate(long ldate) {
        this.ldate = ldate;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
