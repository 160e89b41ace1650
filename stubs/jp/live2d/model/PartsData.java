/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.model;

import java.util.ArrayList;

import jp.live2d.ModelContext;

public class PartsData {
    private ArrayList baseData;
    private ArrayList drawData;

    public PartsState init(ModelContext mc) { return new PartsState(); }
    public ArrayList getBaseData() { return baseData; }
    public ArrayList getDrawData() { return drawData; }
    public void setBaseData(ArrayList list) { baseData = list; }
    public void setDrawData(ArrayList list) { drawData = list; }

    public static class PartsState {
        public float getOpacity() { return 1; }
    }
}
