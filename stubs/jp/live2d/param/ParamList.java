/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.param;

import jp.live2d.ModelContext;

/** The stand-in's models have no deformers, so a parameter list selects the first pose only. */
public class ParamList {
    public void initialize() {
    }

    public boolean checkParamUpdated(ModelContext mc) { return true; }

    public int calcParamCount(ModelContext mc, boolean[] flags) { return 0; }

    public void calcIndicesAndWeights(short[] indices, float[] weights, int count) {
        indices[0] = 0;
        weights[0] = 1;
    }
}
