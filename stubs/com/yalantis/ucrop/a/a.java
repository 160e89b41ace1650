package com.yalantis.ucrop.a;

import android.net.Uri;

/**
 * Part of the uCrop replacement: told how a crop and save ended.
 */
public interface a {
    /** Saved to resultUri: the crop's offset and size in the loaded image's pixels. */
    void a(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight);

    void a(Throwable t);
}
