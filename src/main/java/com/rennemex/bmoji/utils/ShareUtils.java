/*
 * Sends an image or video file to a named app, or to the system chooser, with an ACTION_SEND
 * intent. share copies any file that is neither .mp4 nor .gif to a timestamped .gif in the
 * external tmp folder and passes the path to an AsyncTask. The background step picks a MIME type
 * from the extension and calls shareDirect. The main-thread step then reports the boolean result
 * to an optional listener. Messenger is reached through its SDK rather than through the intent.
 */
package com.rennemex.bmoji.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.rennemex.bmoji.R;
import com.rennemex.bmoji.util.FileUtils;
import com.rennemex.bmoji.util.StorageUtils;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;

import java.io.File;

public class ShareUtils {

    public static void share(Context context, String pkg, String filePath, String description) {
        share(context, pkg, filePath, description, null);
    }

    public static void share(Context context, String pkg, String filePath, String description, ShareListener shareListener) {
        // Example: a path ending in .png or .webp is copied to tmp/<current millis>.gif, and that
        // copy is shared as image/gif. The copy runs on the calling thread, and filePath must not
        // be null.
        if (!filePath.endsWith(".mp4") && !filePath.endsWith(".gif")) {
            String tmpFile = StorageUtils.getExternalFilesDir(context, "tmp")
                    + File.separator + System.currentTimeMillis() + ".gif";
            FileUtils.copyFile(filePath, tmpFile);
            shareAsync(context, pkg, tmpFile, description, shareListener);
        } else {
            shareAsync(context, pkg, filePath, description, shareListener);
        }
    }

    /**
     * A new task is built on each call, since an AsyncTask runs only once. doInBackground reads
     * the parameters by position: pkg, filePath, description.
     */
    public static void shareAsync(Context context, String pkg, String filePath, String description,
                                  ShareListener shareListener) {
        ShareTask task = new ShareTask();
        task.setContext(context);
        task.setListener(shareListener);
        task.execute(pkg, filePath, description);
    }

    private static class ShareTask extends AsyncTask<String, Void, Boolean> {

        private Context context;
        private ShareListener listener;

        @Override
        protected Boolean doInBackground(String... params) {
            String pkg = params[0];
            String filePath = params[1];
            String description = params[2];

            Boolean shareResult = false;

            // With no context set, shareResult stays false, and the listener hears onFailure.
            if (context != null) {
                // Paths coming from share already end in .mp4 or .gif; the other branches serve
                // direct callers of shareAsync.
                if (filePath.endsWith(".png")) {
                    shareResult = shareDirect(context, pkg, filePath, "image/png", description);
                } else if (filePath.endsWith(".jpg")) {
                    shareResult = shareDirect(context, pkg, filePath, "image/jpeg", description);
                } else if (filePath.endsWith(".mp4")) {
                    shareResult = shareDirect(context, pkg, filePath, "video/*", description);
                } else if (filePath.endsWith(".gif")) {
                    shareResult = shareDirect(context, pkg, filePath, "image/gif", description);
                } else {
                    // Any other extension is copied to a timestamped .png and sent as image/png.
                    String pngPath = StorageUtils.getExternalFilesDir(context, "tmp")
                            + File.separator + System.currentTimeMillis() + ".png";
                    FileUtils.copyFile(filePath, pngPath);
                    shareResult = shareDirect(context, pkg, pngPath, "image/png", description);
                }
            }

            return shareResult;
        }

        @Override
        protected void onPostExecute(Boolean shareResult) {
            super.onPostExecute(shareResult);

            if (listener != null) {
                if (shareResult) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setListener(ShareListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Called on the main thread from onPostExecute; one of them runs per share when a listener was
     * given.
     */
    public interface ShareListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * pkg "more" leaves the intent unbound and opens a chooser. Any other value targets that
     * package. Returns false when no activity resolves for it, or when a named package is asked
     * from a context that is no Activity, which starts nothing. The result does not reflect whether
     * startActivity itself threw.
     */
    private static boolean shareDirect(Context context, String pkg, String path, String type,
                                       String description) {
        // Starts true and is cleared only in the default branch, for a named package with a
        // non-Activity context; every other failure returns false directly.
        boolean result = true;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType(type);

        // setPackage runs before resolveActivity, so resolution checks only the named app.
        if (!TextUtils.equals(pkg, "more")) {
            shareIntent.setPackage(pkg);
        }

        // pkg must not be null, since a switch on a null String throws NullPointerException.
        switch (pkg) {
            case "com.facebook.orca": {
                if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                    if (context instanceof Activity) {
                        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                            // Messenger gets only a file Uri and the MIME type; the description is
                            // not sent on this path.
                            ShareToMessengerParams shareContent = ShareToMessengerParams
                                    .newBuilder(Uri.fromFile(new File(path)), type)
                                    .build();
                            MessengerUtils.shareToMessenger((Activity) context, 1, shareContent);
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
                break;
            }

            default:
                if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                    if (!TextUtils.isEmpty(description)) {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                    }

                    // NEW_TASK is needed when startActivity is called from a context that is not
                    // an Activity, which the chooser branch allows.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    try {
                        if (TextUtils.equals(pkg, "more")) {
                            Intent i = Intent.createChooser(shareIntent, context.getString(R.string.share_title));
                            // createChooser returns a new intent, so the flags are set again on
                            // it.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(i);
                        } else if (context instanceof Activity) {
                            context.startActivity(shareIntent);
                        } else {
                            result = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    return false;
                }
        }

        return result;
    }

}
