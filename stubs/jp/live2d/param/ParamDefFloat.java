/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.param;

import jp.live2d.id.ParamKey;

public class ParamDefFloat {
    private final ParamKey id;
    private final float min, max, def;

    public ParamDefFloat(String id, float min, float max, float def) {
        this.id = ParamKey.get(id);
        this.min = min;
        this.max = max;
        this.def = def;
    }

    public ParamKey getParamID() { return id; }
    public float getDefaultValue() { return def; }
    public float getMinValue() { return min; }
    public float getMaxValue() { return max; }
}
