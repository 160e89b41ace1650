/*
 * Serializable holder for one animated item's vsh, path and duration.
 */
package com.rennemex.bmimage.sticker;

import java.io.Serializable;

public class AnimateStickerItem implements Serializable {
    public String vsh;
    public String path;
    public double duration;

    public AnimateStickerItem(){}
}
