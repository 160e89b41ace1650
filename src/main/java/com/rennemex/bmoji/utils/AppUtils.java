package com.rennemex.bmoji.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class AppUtils {

    /**
     * Asks the media scanner to add the file, so galleries show it.
     */
    public static void notifyFileAdded(Context context, Uri uri) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    public static void scanFile(Context context, String path) {
        notifyFileAdded(context, Uri.fromFile(new File(path)));
    }

    /**
     * Keeps the text usable in a file name: characters that file systems refuse and white space
     * become "_". Null for empty text.
     */
    public static String sanitizeName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }
}
