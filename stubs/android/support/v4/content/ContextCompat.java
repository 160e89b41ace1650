/*
 * A small working replacement of the Android support library class ContextCompat, written from
 * the callers in this project; it hands on to the framework's Context.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    /**
     * Unlike the support library, there is no fallback here before API 23 for colors, nor before
     * API 21 for drawables.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
