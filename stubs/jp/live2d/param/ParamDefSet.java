/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.param;

import java.util.ArrayList;

public class ParamDefSet {
    private final ArrayList<ParamDefFloat> list = new ArrayList<>();

    public ArrayList getParamDefFloatList() { return list; }
}
