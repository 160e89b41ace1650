package com.rennemex.bmoji.utils;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class CaptureFileFactory {

    /**
     * The file that the starting intent names in MediaStore.EXTRA_OUTPUT, or null when it names
     * none.
     */
    public static File createCaptureFile(Activity activity) {
        Uri uri = activity.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A URI that has no path gives null as well, so callers handle both cases alike.
        if (uri == null || uri.getPath() == null) {
            return null;
        }
        // Only the URI's path is used; its scheme and authority are dropped.
        return new File(uri.getPath());
    }
}
