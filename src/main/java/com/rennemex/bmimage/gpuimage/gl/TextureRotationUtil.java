package com.rennemex.bmimage.gpuimage.gl;

import com.rennemex.bmimage.gpuimage.Rotation;

/**
 * Texture coordinates for the four corners of the quad (bottom-left, bottom-right, top-left,
 * top-right), optionally mirrored.
 */
public class TextureRotationUtil {

    public static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        // Works on a copy, so a flip never changes the shared TEXTURE_NO_ROTATION array.
        float[] rotatedTex = TEXTURE_NO_ROTATION.clone();
        for (int i = 0; i < rotatedTex.length; i++) {
            // Even indices are x and odd ones are y. A flip maps a coordinate c to 1 - c, so 0 and
            // 1 swap.
            if ((i % 2 == 0 && flipHorizontal) || (i % 2 == 1 && flipVertical)) {
                rotatedTex[i] = 1.0f - rotatedTex[i];
            }
        }
        return rotatedTex;
    }
}
