/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.id;

import java.util.HashMap;
import java.util.Map;

/** One instance per id, so keys compare by identity. */
public class ParamKey {
    private static final Map<String, ParamKey> KEYS = new HashMap<>();
    private final String id;

    private ParamKey(String id) { this.id = id; }

    public static synchronized ParamKey get(String id) {
        ParamKey key = KEYS.get(id);
        if (key == null) {
            key = new ParamKey(id);
            KEYS.put(id, key);
        }
        return key;
    }

    @Override
    public String toString() { return id; }
}
