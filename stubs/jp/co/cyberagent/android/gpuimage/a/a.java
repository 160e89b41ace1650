package jp.co.cyberagent.android.gpuimage.a;

/**
 * Part of the GPU camera filter stand-in: told once the camera's picture is up.
 */
public interface a {
    void a();
}
