/*
 * Receives a loaded sticker package or an integer error code.
 */
package com.rennemex.bmimage.sticker;

public interface PackageListener{
    void onPackageLoaded(StickerPackage item);

    void onError(int errorCode);
}
