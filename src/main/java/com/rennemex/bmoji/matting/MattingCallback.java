/*
 * Receives the composed bitmap and its resized preview from a matting task.
 */
package com.rennemex.bmoji.matting;

import android.graphics.Bitmap;

public interface MattingCallback {
    void onResult(Bitmap avatar, Bitmap preview);
}
