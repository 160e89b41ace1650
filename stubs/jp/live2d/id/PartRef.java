/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.id;

public class PartRef {
    private static final PartRef ROOT = new PartRef();

    public static PartRef getRoot() { return ROOT; }
    public static PartRef getRootRef() { return ROOT; }
}
