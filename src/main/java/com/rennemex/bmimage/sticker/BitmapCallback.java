/*
 * Callback that receives a loaded bitmap or an integer error code.
 */
package com.rennemex.bmimage.sticker;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);

    void onError(int errorCode);
}
