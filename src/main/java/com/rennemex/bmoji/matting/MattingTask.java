/*
 * AsyncTask that builds a face mask from a source bitmap and face landmarks and composes the
 * source over a background. On the UI thread it hands the composed bitmap and a resized preview to
 * a callback. The mask lives in a static field and is reused by every later task, so a different
 * face gets a new mask only after cachedMask is set back to null.
 */
package com.rennemex.bmoji.matting;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.rennemex.bmimage.segment.FaceSegmenter;
import com.rennemex.bmoji.utils.BitmapUtils;
import com.sensetime.stmobile.model.STMobile106;

public class MattingTask extends AsyncTask {
    private Activity activity;
    private STMobile106 face;
    private Bitmap sourceBitmap;
    private Bitmap preview;
    private MattingCallback callback;
    /**
     * Shared by all instances; built by the first task that runs and reused afterwards, even for
     * other source bitmaps.
     */
    public static Bitmap cachedMask = null;
    private Bitmap backgroundBitmap;

    public MattingTask(Activity activity, STMobile106 face, Bitmap sourceBitmap, Bitmap backgroundBitmap) {
        this.activity = activity;
        this.face = face;
        this.sourceBitmap = sourceBitmap;
        this.backgroundBitmap = backgroundBitmap;
        this.callback = null;
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * Returns null when either bitmap is null, and preview then keeps its previous value.
     */
    protected Bitmap segment(Object... params) {
        FaceSegmenter segmenter = new FaceSegmenter(activity.getApplicationContext());
        if (cachedMask == null)
            cachedMask = segmenter.createFaceMarkers(sourceBitmap, face);
        Bitmap targetBitmap = null;
        if (sourceBitmap != null && backgroundBitmap != null) {
            targetBitmap = segmenter.composeBackground(cachedMask, sourceBitmap, backgroundBitmap);
            // The preview is a 240 by 240 resize of the composed result, kept in a field so
            // deliverResult can pass it along.
            preview = BitmapUtils.resizeBitmap(targetBitmap, 240, 240, false);
        }
        return targetBitmap;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return segment(params);
    }

    protected void onSegmentProgress(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Object o) {
        // Runs on the main thread after doInBackground, with the composed bitmap or null.
        deliverResult((Bitmap) o);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        onSegmentProgress((Integer[]) values);
    }

    protected void deliverResult(Bitmap composed) {
        // If no callback has been set by the time the task finishes, the result is dropped.
        if (callback != null) {
            callback.onResult(composed, preview);
        }
    }

    public void setCallback(MattingCallback callback) {
        this.callback = callback;
    }
}
