/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.draw;

import jp.live2d.ModelContext;
import jp.live2d.render.RendererBase;

/** One textured quad over the canvas, turned by the model's PARAM_ANGLE_Z. */
public class IDrawData {
    private static final short[] INDICES = {0, 1, 2, 2, 1, 3};
    private static final float[] UV = {0, 0, 1, 0, 0, 1, 1, 1};
    private final int texture;
    private final int order;
    private final float[] vertices = new float[8];

    public IDrawData(int texture, int order) {
        this.texture = texture;
        this.order = order;
    }

    public static int getMinDrawOrder() { return 0; }
    public static int getMaxDrawOrder() { return 1000; }

    public DrawState createDrawState(ModelContext mc) { return new DrawState(); }

    public void updateDrawState(ModelContext mc, DrawState state) {
    }

    public void applyDrawTransform(ModelContext mc, DrawState state) {
        int i = mc.indexOfParam(jp.live2d.id.ParamKey.get("PARAM_ANGLE_Z"));
        double a = Math.toRadians(mc.getParamValue(i));
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        float[] corners = {-1, 1, 1, 1, -1, -1, 1, -1};
        for (int k = 0; k < 8; k += 2) {
            vertices[k] = corners[k] * c - corners[k + 1] * s;
            vertices[k + 1] = corners[k] * s + corners[k + 1] * c;
        }
    }

    public int getDrawOrder(ModelContext mc, DrawState state) { return order; }

    public void draw(RendererBase renderer, ModelContext mc, DrawState state) {
        renderer.drawMesh(texture, INDICES.length, INDICES, vertices, UV, state.partsOpacity, 0);
    }

    public Object getDrawDataId() { return "quad" + texture; }
}
