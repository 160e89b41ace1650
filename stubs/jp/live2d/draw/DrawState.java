/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.draw;

public class DrawState {
    public int partsIndex;
    public float partsOpacity = 1;

    public boolean isAvailable() { return true; }
    public boolean isHidden() { return false; }
}
