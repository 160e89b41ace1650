/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.model;

import java.util.ArrayList;

import org.json.JSONArray;

import jp.live2d.draw.IDrawData;
import jp.live2d.param.ParamDefFloat;
import jp.live2d.param.ParamDefSet;

public class ModelImpl {
    private final ArrayList<PartsData> parts = new ArrayList<>();
    private final ParamDefSet paramDefSet = new ParamDefSet();

    public ModelImpl(JSONArray params, int textureCount) {
        for (int i = 0; params != null && i < params.length(); i++) {
            JSONArray p = params.optJSONArray(i);
            paramDefSet.getParamDefFloatList().add(new ParamDefFloat(p.optString(0),
                    (float) p.optDouble(1), (float) p.optDouble(2), (float) p.optDouble(3)));
        }
        PartsData part = new PartsData();
        ArrayList<IDrawData> draws = new ArrayList<>();
        for (int t = 0; t < textureCount; t++) {
            draws.add(new IDrawData(t, 500 + t));
        }
        part.setBaseData(new ArrayList());
        part.setDrawData(draws);
        parts.add(part);
    }

    public ArrayList getPartsDataList() { return parts; }
    public ParamDefSet getParamDefSet() { return paramDefSet; }
}
