/*
 * Finds writable directories on external storage and falls back to the app's private internal
 * directory when that fails. It also stores a user id in two external files. The directory methods
 * create the directory and return it only if it exists and can be written. loadUserId reads the
 * app-specific copy first, and reads the copy at the storage root only if that gives null and
 * storage is mounted.
 */
package com.rennemex.bmoji.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.rennemex.bmimage.util.TextFiles;

import java.io.File;

public class StorageUtils {

    public static File getExternalDir(Context context, String subPath) {
        // The path is the external storage root, then the package name, then subPath.
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + context.getPackageName() + File.separator + subPath);
        if (dir != null) {
            FileUtils.createDirectory(dir.getAbsolutePath());
        }
        if (dir == null || !dir.exists() || !dir.canWrite()) {
            dir = getInternalDir(context, subPath);
        }
        return dir;
    }

    public static File getExternalFilesDir(Context context, String dirName) {
        File dir = null;
        try {
            dir = context.getExternalFilesDir(dirName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the platform gives no app-specific directory, the same Android/data path is built
        // by hand.
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/files/" + dirName);
        }
        if (dir != null) {
            FileUtils.createDirectory(dir.getAbsolutePath());
        }
        if (dir == null || !dir.exists() || !dir.canWrite()) {
            dir = getInternalDir(context, dirName);
        }
        return dir;
    }

    public static boolean isExternalStorageMounted() {
        boolean result = false;
        try {
            result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static File getInternalDir(Context context, String dirName) {
        // getDir creates the directory if needed, with an "app_" prefix, inside the app's data
        // directory.
        return context.getDir(dirName, Context.MODE_PRIVATE);
    }

    public static long getAvailableStorage() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes();
    }

    public final static String USER_ID_FILE_SUFFIX = File.separator + "._u_i_d_f_k";

    public static void saveUserId(Context context, String userId) {
        try {
            // Both writes share one try, so a failure on the first skips the second. The first
            // copy can land in an internal directory if external storage was not writable.
            FileUtils.writeString(StorageUtils.getExternalFilesDir(context, "traffic") + "/.user", userId);
            FileUtils.writeString(Environment.getExternalStorageDirectory().getAbsolutePath() + USER_ID_FILE_SUFFIX, userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String loadUserId(Context context) {
        String userId = TextFiles.readFile(StorageUtils.getExternalFilesDir(context, "traffic") + "/.user");
        if (userId == null && StorageUtils.isExternalStorageMounted()) {
            userId = TextFiles.readFile(Environment.getExternalStorageDirectory().getAbsolutePath() + USER_ID_FILE_SUFFIX);
        }

        return userId;
    }

}
