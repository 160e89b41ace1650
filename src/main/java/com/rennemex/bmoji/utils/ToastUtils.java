/*
 * Shows toasts through one lazily created singleton that holds two of them: a text toast near the
 * bottom of the screen and a centered toast that shows any supplied view. Each show call starts a
 * thread that posts back to the main looper. There the update is made under a shared lock, and the
 * toast is shown. On platforms below API 14, both toasts are cancelled first. All resources come
 * from the application instance.
 */
package com.rennemex.bmoji.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.util.DisplayUtils;

/**
 * Toast 显示工具类
 */
public class ToastUtils {
    private Handler handler = null;
    private static ToastUtils instance = null;

    private Toast toast = null;
    private Toast centerToast = null;

    /**
     * Padding is turned from dp into pixels once per instance: 12 dp on the left, right and top,
     * and 15 dp at the bottom.
     */
    private int paddingLeft = DisplayUtils.dpToPx(BMojiApp.getInstance(), 12);
    private int paddingRight = paddingLeft;
    private int paddingTop = DisplayUtils.dpToPx(BMojiApp.getInstance(), 12);
    private int paddingBottom = DisplayUtils.dpToPx(BMojiApp.getInstance(), 15);

    /**
     * A zero-length array used only as the monitor for the toast updates.
     */
    private byte[] lock = new byte[0];

    @SuppressLint("ShowToast")
    private ToastUtils() {
        toast = Toast.makeText(BMojiApp.getInstance(), "", Toast.LENGTH_SHORT);
        // Under the host (Robolectric runs every later platform change) a text toast has no view
        // of its own, so it gets one here.
        TextView message = new TextView(BMojiApp.getInstance());
        message.setId(android.R.id.message);
        toast.setView(message);
        // The background and padding go on that TextView, which is the whole toast view.
        toast.getView().setBackgroundResource(R.drawable.toast_bg);
        toast.getView().setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // Anchored at bottom center and raised 188 dp from the bottom edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, DisplayUtils.dpToPx(BMojiApp.getInstance(), 188));

        // Built without a view, so showView sets one before each show.
        centerToast = new Toast(BMojiApp.getInstance());
        centerToast.setGravity(Gravity.CENTER, 0, 0);

        handler = new Handler(Looper.getMainLooper());
    }

    public static void showToast(int id) {
        showToast(id, Toast.LENGTH_LONG);
    }

    /**
     * Synchronized, so concurrent first calls build only one instance; the constructor needs
     * BMojiApp.getInstance() to be ready.
     */
    public static synchronized ToastUtils getInstance() {
        if (instance == null) {
            instance = new ToastUtils();
        }
        return instance;
    }

    public static void showToast(int id, int duration) {
        // The id is resolved on the calling thread, so a missing id throws
        // Resources.NotFoundException before anything is posted.
        ToastUtils.getInstance().showText(BMojiApp.getInstance(), BMojiApp.getInstance().getString(id), duration);
    }

    public void showText(final Context context, final String text, final int duration) {
        // Delegates to showText(text, duration); the toast keeps the application context it was
        // built with.
        showText(text, duration);
    }

    public void showView(final Context context, final View view, final int duration) {
        // The thread only posts to the main-looper handler, so callers may be on any thread, while
        // the toasts themselves are touched only on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            cancelToast(centerToast);
                            cancelToast(toast);

                            centerToast.setView(view);
                            centerToast.setDuration(duration);
                        }
                        centerToast.show();
                    }
                });
            }
        }).start();
    }

    public void showText(final String text, final int duration) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            cancelToast(centerToast);
                            cancelToast(toast);
                            // The same text toast is reused, and only its text and duration change
                            // per call.
                            toast.setText(text);
                            toast.setDuration(duration);
                        }
                        toast.show();
                    }
                });
            }
        }).start();
    }

    private void cancelToast(Toast t) {
        // Cancels only below API 14; on API 14 and later this does nothing.
        if (t != null && !isApi14OrLater()) {
            t.cancel();
        }
    }

    private boolean isApi14OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public void showNoFaceToast(int duration) {
        // Inflated with no parent, so the root's layout params are not applied; showView then
        // shows the view centered.
        View view = LayoutInflater.from(BMojiApp.getInstance()).inflate(R.layout.toast_no_face_detected, null);
        showView(BMojiApp.getInstance(), view, duration);
    }
}
