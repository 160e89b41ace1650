package com.rennemex.bmimage.sticker;

import java.util.ArrayList;

/**
 * Receives a merged package's face image name and overlay image names, with the callback that
 * gets the icon composed from them.
 */
public interface PackageItemsCallback {
    void onItemsLoaded(String faceResName, ArrayList<String> resNames, BitmapCallback callback);
}
