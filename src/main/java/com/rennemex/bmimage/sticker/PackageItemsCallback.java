package com.rennemex.bmimage.sticker;

import java.util.ArrayList;

/**
 * Receives the item keys found under a package root along with the callback that should receive
 * their bitmaps.
 */
public interface PackageItemsCallback {
    void onItemsLoaded(String rootPath, ArrayList<String> keys, BitmapCallback ref);
}
