/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.error;

public class Live2DException extends Exception {
    public Live2DException(String message) {
        super(message);
    }
}
