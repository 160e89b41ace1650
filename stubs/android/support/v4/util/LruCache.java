/*
 * A small working replacement of the Android support library class LruCache, written from the
 * callers in this project; the framework's android.util.LruCache does the work.
 */
package android.support.v4.util;

public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}
