/*
 * Builds a composed icon off the main thread. onItemsLoaded starts an AsyncTask that loads the
 * face image and draws it onto a new bitmap of the same size and config. It then draws each named
 * sticker over it at the top-left corner and hands the result to the BitmapCallback on the main
 * thread. Each image is looked up first as an asset, then as a mipmap resource of the app.
 */
package com.rennemex.bmimage.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class EmojiIconCreator implements PackageItemsCallback {
    private Context context;

    public EmojiIconCreator(Context context) {
        this.context = context;
    }

    @Override
    public void onItemsLoaded(String faceResName, ArrayList<String> resNames, BitmapCallback callback) {
        final IconComposeTask task = new IconComposeTask();
        // When resNames is null, no task starts and the callback is never called.
        if (resNames != null) {
            task.execute(faceResName, resNames, callback);
        }
    }

    private class IconComposeTask extends AsyncTask {

        /**
         * Set in composeIcon on the worker thread and read in deliverResult on the main thread.
         * AsyncTask makes the worker's writes visible to onPostExecute.
         */
        private BitmapCallback callback;

        @Override
        protected Object doInBackground(Object[] objects) {
            return composeIcon(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((Bitmap) o);
        }

        protected Bitmap composeIcon(Object... params) {
            Bitmap result = null;

            // The params must arrive as face name, name list, callback, in the order task.execute
            // passes them.
            String faceResName = (String) params[0];
            ArrayList<String> resNames = (ArrayList<String>) params[1];
            callback = (BitmapCallback) params[2];

            Bitmap bitmap = loadBitmap(faceResName);
            // When the face image is missing, the result stays null and deliverResult calls onError
            // on the main thread.
            if (bitmap != null) {
                result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas canvas = new Canvas(result);
                canvas.drawBitmap(bitmap, 0, 0, null);

                // Later names draw over earlier ones. Empty names and images that don't load are
                // skipped. Each sticker is recycled once drawn, since the canvas has already
                // copied its pixels into result.
                for (String resName : resNames) {
                    if (!TextUtils.isEmpty(resName)) {
                        Bitmap sticker = loadBitmap(resName);
                        if (sticker != null) {
                            canvas.drawBitmap(sticker, 0, 0, null);
                            sticker.recycle();
                        }
                    }
                }
            }

            return result;
        }

        protected void deliverResult(Bitmap bitmap) {
            if (bitmap != null) {
                callback.onBitmapLoaded(bitmap);
            } else {
                // -1 is the only error code sent from here.
                callback.onError(-1);
            }
            super.onPostExecute(bitmap);
        }

        protected Bitmap loadBitmap(String resName) {
            Bitmap result = null;
            try {
                InputStream is = context.getResources().getAssets().open(resName);
                result = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // This fallback runs when the asset can't be opened or decoded. getIdentifier gives 0
            // for a name with no mipmap entry.
            if (result == null) {
                String packageName = context.getPackageName();
                Integer resId = context.getResources().getIdentifier(resName, "mipmap", packageName);
                result = BitmapFactory.decodeResource(context.getResources(), resId);
            }

            return result;
        }
    }
}
