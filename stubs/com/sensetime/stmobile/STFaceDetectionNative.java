package com.sensetime.stmobile;

import android.content.res.AssetManager;

import com.sensetime.stmobile.model.STMobile106;

/**
 * Stand-in of the licensed native face SDK's still-image face detector. It needs no model: the
 * face is the skin-coloured region of the image with a fixed 106-point template laid on it,
 * turned by the region's roll.
 */
public class STFaceDetectionNative {
    private static final int FORMAT_BGR = 5;
    private boolean created;

    /** Returns 0 when the instance is made; the model named is not read. */
    public int createInstanceFromAssetFile(int config, String modelName, AssetManager assets) {
        created = true;
        return 0;
    }

    /**
     * Detects in BGR bytes (format 5, the only one supported; orientation ignored), landmarks in
     * image pixels. No instance or an unknown format gives null, no face an empty array.
     */
    public STMobile106[] detect(byte[] image, int format, int width, int height, int orientation) {
        if (!created || format != FORMAT_BGR || image == null || image.length < width * height * 3) {
            return null;
        }
        boolean[] skin = new boolean[width * height];
        for (int i = 0; i < skin.length; i++) {
            skin[i] = FaceTemplate.isSkinRgb(image[3 * i + 2] & 0xff, image[3 * i + 1] & 0xff,
                    image[3 * i] & 0xff);
        }
        STMobile106 face = FaceTemplate.locate(skin, width, height, 0);
        return face == null ? new STMobile106[0] : new STMobile106[] { face };
    }

    public void destroy() {
        created = false;
    }
}
