package com.rennemex.bmoji.glutils;

/**
 * A full-viewport quad drawn as a triangle strip, and the texture coordinates that show a texture
 * on it turned by 0, 90, 180 or 270 degrees and flipped.
 */
public class GlGeometry {
    public static final float[] VERTICES = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    };

    private static final float[] TEXTURE_NO_ROTATION = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    private static final float[] TEXTURE_ROTATED_90 = {1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f};
    private static final float[] TEXTURE_ROTATED_180 = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};
    private static final float[] TEXTURE_ROTATED_270 = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};

    public static float[] getTextureCoords(int rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords;
        switch (rotation) {
            case 90:
                coords = TEXTURE_ROTATED_90;
                break;
            case 180:
                coords = TEXTURE_ROTATED_180;
                break;
            case 270:
                coords = TEXTURE_ROTATED_270;
                break;
            default:
                coords = TEXTURE_NO_ROTATION;
                break;
        }
        float[] result = coords.clone();
        for (int i = 0; i < result.length; i += 2) {
            if (flipHorizontal) {
                result[i] = 1f - result[i];
            }
            if (flipVertical) {
                result[i + 1] = 1f - result[i + 1];
            }
        }
        return result;
    }
}
