/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.util;

public class Log2 {
    public static void print(String format, Object... args) {
        System.out.println(String.format(format, args));
    }
}
