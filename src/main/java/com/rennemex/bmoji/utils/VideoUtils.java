package com.rennemex.bmoji.utils;

import android.content.Context;
import android.provider.MediaStore;

public class VideoUtils {

    /**
     * Removes the media store's entry for the video; the file itself stays.
     */
    public static void deleteVideo(Context context, String path) {
        try {
            context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.DATA + "=?", new String[]{path});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
