/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.util;

public class MathUtil {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180);
    public static final float RAD_TO_DEG = (float) (180 / Math.PI);

    /** Signed angle in radians from vector a to vector b. */
    public static float angleBetween(float[] a, float[] b) {
        return (float) (Math.atan2(b[1], b[0]) - Math.atan2(a[1], a[0]));
    }
}
