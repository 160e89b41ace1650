/* Stand-in for the model runtime jp.telvifen (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.telvifen.util;

import jp.telvifen.ModelContext;
import jp.telvifen.param.ParamList;

public class WeightCalc {
    public static float interpolate(ModelContext mc, ParamList list, boolean[] flags, float[] weights) {
        return weights.length > 0 ? weights[0] : 1;
    }
}
