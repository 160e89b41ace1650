package com.rennemex.bmimage.stickerfilter;

/**
 * Receives the playback time. LandmarkFilter treats it as milliseconds.
 */
public interface TimedFilter {
    void setTime(int time);
}
