package com.rennemex.bmimage.stickerfilter;

/**
 * Marker with no methods of its own. It is reached through StickerFilterGroup's TimedFilter check.
 */
public interface TimedStickerFilter extends TimedFilter {
}
