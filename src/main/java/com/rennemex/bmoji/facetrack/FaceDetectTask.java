/*
 * Detects a face in a still image on a background thread and stores the outcome in the shared
 * ComponentInitializer. The image is inputBitmap when that is non-null, and otherwise it is loaded
 * scaled from imagePath. The task waits for the detection engine, keeps the first face's landmark
 * points and makes a 240 by 240 preview. The callback hears onStart first, then onSuccess,
 * onFailed with failReason, or onCancelled; when enabled, a progress dialog is shown for the
 * activity until the result arrives.
 */
package com.rennemex.bmoji.facetrack;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.rennemex.bmimage.points.PointScaler;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.common.statistic.StatisticSender;
import com.rennemex.bmoji.util.Logger;
import com.rennemex.bmoji.util.ProgressDialogHelper;
import com.rennemex.bmoji.utils.BitmapUtils;
import com.rennemex.bmoji.utils.ResourceUtils;
import com.sensetime.stmobile.STFaceDetectionNative;
import com.sensetime.stmobile.model.STMobile106;
import com.sensetime.stmobile.utils.STUtils;

import java.lang.ref.WeakReference;

public class FaceDetectTask extends AsyncTask<Object, Integer, Boolean> {
    private String imagePath;
    private Bitmap inputBitmap;
    private WeakReference<Activity> activityRef;
    private FaceDetectCallback callback;
    private boolean showProgress;
    /**
     * It is 1 when the task was already cancelled before its work began and 0 for every other
     * failure; only 0 records a statistic.
     */
    private int failReason = 0;

    public FaceDetectTask(Activity activity, String imagePath) {
        activityRef = new WeakReference<>(activity);
        this.imagePath = imagePath;
    }

    public void setCallback(FaceDetectCallback callback) {
        this.callback = callback;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /**
     * A task not yet finished is cancelled; the framework then notifies onCancelled once, when
     * the background work stops. A finished task notifies nothing.
     */
    public void cancelTask() {
        // Clearing the bitmap makes a later detection load from imagePath.
        inputBitmap = null;
        if (getStatus() != Status.FINISHED) {
            cancel(true);
        }
        ProgressDialogHelper.getInstance().dismiss();
    }

    // task启动
    @Override
    protected Boolean doInBackground(Object... params) {
        return detectFace(params);
    }

    // task结束
    @Override
    protected void onPostExecute(Boolean result){
        handleResult(result);
    }

    @Override
    protected void onCancelled(Boolean result) {
        handleCancelled(result);
    }

    // 人脸识别
    protected Boolean detectFace(Object...params) {
        ComponentInitializer initializer;
        STFaceDetectionNative detectionNative;
        Bitmap previewBitmap = null, scaledForDetectBitmap;
        STMobile106[] faces = null;
        PointF[] facePointArray = null;

        if (isCancelled()) {
            Logger.info(" FaceDetectTask had canceled ");
            failReason = 1;
            return false;
        }else {
            // 获取SDK人脸识别句柄
            initializer = (ComponentInitializer) params[0];
            detectionNative = initializer.getDetectionEngine();

            // 加载待识别的图像
            if (inputBitmap != null) {
                scaledForDetectBitmap = inputBitmap;
            }else {
                scaledForDetectBitmap = BitmapUtils.loadScaledBitmap(imagePath);
            }
            // 图像识别
            if (scaledForDetectBitmap != null) {
                int retry = 0;
                // Polls up to 30 times, 100 ms apart, about 3 s in all, while init finishes. An
                // interrupt, such as cancel(true) sends, only cuts the current sleep short, and
                // the loop goes on.
                while (detectionNative == null && retry < 30) {
                    retry++;
                    // 若句柄还未初始化，则等待片刻再获取
                    try {
                        Thread.sleep(100);
                        detectionNative = initializer.getDetectionEngine();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (detectionNative != null) {
                    faces = detectionNative.detect(STUtils.getBGRFromBitmap(scaledForDetectBitmap), 5, scaledForDetectBitmap.getWidth(), scaledForDetectBitmap.getHeight(), 0);
                    if (faces != null && faces.length > 0) {
                        // 取出人脸关键点，并按图像宽高换算
                        facePointArray = faces[0].getFacePointsArray();
                        PointScaler.scale(facePointArray, scaledForDetectBitmap.getWidth(), scaledForDetectBitmap.getHeight());
                    }
                    // 生成预览图
                    previewBitmap = BitmapUtils.scaleBitmap(scaledForDetectBitmap, 240, 240);
                }else {
                    Logger.info("等待初始化人脸识别探测器3秒，依然失败");
                }
            }
        }
        // 将数据结果装入单例
        if (faces != null && faces.length > 0) {
            // The landmarks are replaced only when a face was found. The points and bitmaps are
            // always overwritten, with null as well, and the setters recycle the bitmaps they
            // replace.
            initializer.setLandmarks106(faces[0]);
        }
        initializer.setFacePoints(facePointArray);
        initializer.setSourceBitmap(scaledForDetectBitmap);
        initializer.setPreviewBitmap(previewBitmap);
        // Success needs points, a preview and a source bitmap; any one missing counts as a failure
        // with reason 0.
        if (facePointArray == null || facePointArray.length == 0 || previewBitmap == null || scaledForDetectBitmap == null) {
            failReason = 0;
            return false;
        }else {
            return true;
        }
    }

    // task初始化
    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onStart();
        }
        // The dialog is shown only while the activity can still be reached through the weak
        // reference.
        if (showProgress && activityRef != null && activityRef.get() != null) {
            ProgressDialogHelper.getInstance().showDialog(activityRef.get());
        }
    }


    protected void handleResult(Boolean result) {
        if (showProgress) {
            ProgressDialogHelper.getInstance().dismiss();
        }
        // detectFace only ever returns true or false, so unboxing here never meets null.
        if (!result) {
            if (0 == failReason) {
                StatisticSender.recordEvent(100006);
            }
            if (callback != null) {
                callback.onFailed(failReason,
                        ResourceUtils.getString(R.string.failed_to_recognize_faces));
            }
        }else {
            if (callback != null) {
                callback.onSuccess(result);
            }
        }
    }

    /**
     * This is reached through onCancelled(Boolean), which AsyncTask calls instead of onPostExecute
     * after cancel; the result is ignored.
     */
    protected void handleCancelled(Boolean result) {
        if (callback != null) {
            callback.onCancelled();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (callback != null) {
            callback.onCancelled();
        }
    }
}
