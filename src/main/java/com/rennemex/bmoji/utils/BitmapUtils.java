package com.rennemex.bmoji.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rennemex.bmimage.gpuimage.gl.TextReader;
import com.rennemex.bmimage.util.IoUtils;
import com.rennemex.bmimage.util.TextFiles;
import com.rennemex.bmoji.common.AppHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bitmaps and text either from the assets or from files. Saving is in BitmapUtils2.
 */
public class BitmapUtils {

    /**
     * Decodes the file when it exists, else the asset of that path; null when neither decodes.
     */
    public static Bitmap decodeBitmap(Context context, String path) {
        if (new File(path).exists()) {
            return BitmapFactory.decodeFile(path);
        }
        return decodeAsset(context, path, null);
    }

    public static Bitmap decodeBitmap(String path, boolean fromAssets, BitmapFactory.Options options) {
        if (fromAssets) {
            return decodeAsset(AppHolder.application, path, options);
        }
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap decodeAsset(Context context, String path, BitmapFactory.Options options) {
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            return BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    /**
     * Null when the text is missing.
     */
    public static String readText(String path, boolean fromAssets) {
        return fromAssets ? TextReader.readAssetText(AppHolder.application, path) : TextFiles.readFile(path);
    }

    /**
     * The cached data that ships with the app, in the assets under its name; null when missing.
     */
    public static String readCache(Context context, String name) {
        return TextReader.readAssetText(context, name);
    }
}
