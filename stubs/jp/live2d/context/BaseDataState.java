/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.context;

import jp.live2d.base.IBaseData;

public class BaseDataState {
    private final IBaseData baseData;
    private int partsIndex;
    private boolean outsideParam;
    private boolean available = true;
    private float weight = 1, totalScale = 1, totalWeight = 1;

    public BaseDataState(IBaseData baseData) {
        this.baseData = baseData;
    }

    public IBaseData getBaseData() { return baseData; }
    public void setPartsIndex(int i) { partsIndex = i; }
    public void setOutsideParam(boolean b) { outsideParam = b; }
    public void setWeight(float w) { weight = w; }
    public float getWeight() { return weight; }
    public void setAvailable(boolean b) { available = b; }
    public boolean isAvailable() { return available; }
    public void setTotalScale(float s) { totalScale = s; }
    public float getTotalScale() { return totalScale; }
    public void setTotalWeight(float w) { totalWeight = w; }
    public float getTotalWeight() { return totalWeight; }
}
