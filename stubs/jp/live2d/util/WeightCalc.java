/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.util;

import jp.live2d.ModelContext;
import jp.live2d.param.ParamList;

public class WeightCalc {
    public static float interpolate(ModelContext mc, ParamList list, boolean[] flags, float[] weights) {
        return weights.length > 0 ? weights[0] : 1;
    }
}
