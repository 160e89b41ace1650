/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.live2d.error.Live2DException;
import jp.live2d.model.ModelImpl;

/**
 * Base of GLModel. The stand-in reads a plain model file: JSON with "params" ([id, min, max,
 * default] each) and "textures" (count); it makes one part with one textured quad per texture.
 */
public abstract class ALive2DModel {
    public enum ModelDrawMethodVersion { DRAW_2_0, DRAW_2_1 }

    protected ModelContext modelContext;
    private ModelImpl modelImpl;

    public ALive2DModel() {
        modelContext = new ModelContext(this);
    }

    public static void loadModel(ALive2DModel model, InputStream in) throws Live2DException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            model.modelImpl = new ModelImpl(json.optJSONArray("params"), json.optInt("textures", 1));
        } catch (Exception e) {
            throw new Live2DException(e.toString());
        }
        model.modelContext.initialize();
    }

    public ModelImpl getModelImpl() {
        return modelImpl;
    }

    public ModelDrawMethodVersion getModelDrawMethodVersion() {
        return ModelDrawMethodVersion.DRAW_2_1;
    }

    /** Sets a parameter by its id; unknown ids are added. */
    public void setParamFloat(String id, float value) {
        modelContext.setParamValue(modelContext.indexOfParam(jp.live2d.id.ParamKey.get(id)), value);
    }

    public void update() {
        modelContext.update();
    }
}
