package com.rennemex.bmoji.effect;

import com.rennemex.bmoji.resource.BmojiResource;

/**
 * A scene layer or an emotion sticker; the Player plays it frame by frame.
 */
public class EmotionSticker extends Sticker {
    /**
     * Draws exactly as a Sticker does; only the type differs.
     */
    public EmotionSticker(BmojiResource resource) {
        super(resource);
    }
}
