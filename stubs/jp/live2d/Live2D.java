/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d;

public class Live2D {
    public enum DrawMethodVersion { DEFAULT_2_0, DEFAULT_2_1, FORCE_2_0, FORCE_2_1 }

    public static final int DRAW_ERROR = 1;
    public static boolean debugMode = false;
    private static int error;

    public static void setError(int code) {
        error = code;
    }

    public static DrawMethodVersion getDrawMethodVersion() {
        return DrawMethodVersion.DEFAULT_2_1;
    }
}
