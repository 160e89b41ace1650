package jp.co.cyberagent.android.gpuimage.b;

/**
 * Part of the GPU camera filter stand-in: the beauty filter, which the stand-in renderer does not
 * draw.
 */
public class a {
}
