/*
 * Shows at most one indeterminate progress dialog through a lazily created shared instance, and
 * can also show short toasts. The dialog and its cancel listener are held only through weak
 * references. A listener passed to setOnCancelListener must therefore stay referenced elsewhere
 * until showDialog runs. Call setOnCancelListener first, then showDialog, then dismiss; dismiss
 * clears both references.
 */
package com.rennemex.bmoji.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Toast;

import com.rennemex.bmoji.common.R;

import java.lang.ref.WeakReference;

public class ProgressDialogHelper {
    public static ProgressDialogHelper instance;

    private WeakReference<ProgressDialog> dialog = null;
    private WeakReference<DialogInterface.OnCancelListener> cancelListener;

    private int layoutResId = R.layout.view_progress_dialog;

    public static ProgressDialogHelper getInstance(){
        if(instance == null){
            instance = new ProgressDialogHelper();
        }
        return instance;
    }

    public void showDialog(Activity activity, boolean cancelable) {
        // Nothing is shown for a finishing or destroyed activity, and in that case an earlier
        // dialog is not dismissed.
        if (activity.isFinishing()) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }
        // Any previously shown dialog is dismissed first so only one is visible; the listener set
        // for this dialog is kept.
        WeakReference<DialogInterface.OnCancelListener> listener = cancelListener;
        dismiss();
        cancelListener = listener;
        int resId = "OnePlus".equalsIgnoreCase(Build.MANUFACTURER) ? R.style.CircleProgressDialog : R.style.CircleProgressMaterialDialog;
        ProgressDialog d = new ProgressDialog(activity, resId);
        d.setIndeterminate(true);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(false);
        if (cancelListener != null && cancelListener.get() != null) {
            d.setOnCancelListener(cancelListener.get());
        }
        d.setCancelable(cancelable);
        d.show();
        // The layout is applied after show because the dialog builds its own content when first
        // shown. A layoutResId of -1 keeps the default look.
        if (layoutResId != -1) {
            d.setContentView(layoutResId);
        }

        dialog = new WeakReference<>(d);
    }

    public void showDialog(Activity activity) {
        showDialog(activity, true);
    }

    public ProgressDialogHelper setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = new WeakReference<>(listener);
        return this;
    }

    /**
     * Only a dialog that is still referenced and showing gets dismissed, and only then is the
     * listener cleared too. An IllegalArgumentException from a window that is no longer attached
     * is logged.
     */
    public void dismiss() {
        if (dialog != null && dialog.get() != null && dialog.get().isShowing()) {
            try {
                dialog.get().dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            dialog = null;
            cancelListener = null;
        }
    }

    public void showToast(Context context,String text,int gravity){
            Toast toast = Toast.makeText(context, text,Toast.LENGTH_SHORT);
            toast.setGravity(gravity, 0, 0);
            toast.show();
    }
}
