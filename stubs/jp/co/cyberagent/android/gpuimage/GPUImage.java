package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.b.a;

/**
 * Plain stand-in of the GPU camera filter library (a renderer): the filtered bitmap is the
 * bitmap it was given.
 */
public class GPUImage {
    private a filter;

    public GPUImage(Context context) {
    }

    public void setFilter(a filter) {
        this.filter = filter;
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        // Same instance: recycling the result recycles the input.
        return bitmap;
    }
}
