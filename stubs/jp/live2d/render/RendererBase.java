/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.render;

import android.util.SparseArray;

public abstract class RendererBase {
    public boolean culling = false;
    public boolean premultipliedAlpha = false;
    public float alpha = 1, red = 1, green = 1, blue = 1;
    public SparseArray<TextureColor> textureColors = new SparseArray<>();

    public abstract void setupDraw();

    public abstract void drawMesh(int texture, int indexCount, short[] index, float[] vertex,
            float[] uv, float opacity, int colorBlend);

    public void initTextureColor(int texture) {
        textureColors.put(texture, new TextureColor());
    }

    public static class TextureColor {
        public float r = 1, g = 1, b = 1;
    }
}
