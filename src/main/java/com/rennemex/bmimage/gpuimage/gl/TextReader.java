package com.rennemex.bmimage.gpuimage.gl;

import android.content.Context;
import android.text.TextUtils;

import com.rennemex.bmimage.util.AssetCache;
import com.rennemex.bmimage.util.TextFiles;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads text (shaders, meta files, checksums) from the assets and raw resources.
 */
public class TextReader {

    /**
     * AssetCache's text, or null when the asset is missing or empty.
     */
    public static String readAssetText(Context context, String path) {
        String text = AssetCache.readAssetText(context, path);
        // An empty asset is treated like a missing one.
        return TextUtils.isEmpty(text) ? null : text;
    }

    public static String readRawResource(Context context, int resId) {
        try {
            // Read as UTF-8.
            return TextFiles.readAll(new InputStreamReader(context.getResources().openRawResource(resId), "UTF-8"));
        } catch (IOException e) {
            // Only IOException is turned into null; runtime exceptions still propagate.
            return null;
        }
    }
}
