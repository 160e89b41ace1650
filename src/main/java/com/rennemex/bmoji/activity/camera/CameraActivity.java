/*
 * Captures a photo through a camera preview, optionally applies a beauty filter, saves it as a
 * JPEG and runs face detection on the saved file before passing it on. The shutter, flash, facing,
 * beauty and back buttons all go through one click listener. The shutter leads to the camera
 * callback's onPictureTaken, which decodes, mirrors or rotates, filters and saves the picture on a
 * TaskExecutor thread and then starts a FaceDetectTask. The shutter button and the shared progress
 * dialog are reset together by restoreCapture from the detection outcomes and from the save
 * failure path. The camera is started in onResume and stopped in onPause, and onDestroy cancels a
 * detection still running.
 */
package com.rennemex.bmoji.activity.camera;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.activity.feedback.FeedbackGuide;
import com.rennemex.bmoji.base.BaseActivity;
import com.rennemex.bmoji.common.statistic.StatisticSender;
import com.rennemex.bmoji.facetrack.ComponentInitializer;
import com.rennemex.bmoji.facetrack.FaceDetectCallback;
import com.rennemex.bmoji.facetrack.FaceDetectTask;
import com.rennemex.bmoji.util.DisplayUtils;
import com.rennemex.bmoji.util.Logger;
import com.rennemex.bmoji.util.ProgressDialogHelper;
import com.rennemex.bmoji.util.StorageUtils;
import com.rennemex.bmoji.util.TaskExecutor;
import com.rennemex.bmoji.utils.AppUtils;
import com.rennemex.bmoji.utils.BitmapUtils;
import com.rennemex.bmoji.utils.CaptureFileFactory;
import com.rennemex.bmoji.utils.ToastUtils;
import com.google.android.cameraview.CameraUtils;
import com.google.android.cameraview.CameraView;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class CameraActivity extends BaseActivity {

    private static final String TAG = CameraActivity.class.getSimpleName();

    private CameraView cameraView;

    // flash modes in the same order as FLASH_ICONS: auto, on, off
    private static final int[] FLASH_MODES = { 3, 1, 0 };

    /**
     * Indexed by flashIndex together with FLASH_MODES, so both arrays must keep the same length
     * and order.
     */
    private static final int[] FLASH_ICONS = { R.drawable.ic_flash_auto, R.drawable.ic_flash_on,
            R.drawable.ic_flash_off };

    /**
     * The click handler advances this index modulo the array length, and onCameraOpened reads it
     * to reapply the mode.
     */
    private int flashIndex = 0;

    private ImageButton flashSwitch;

    private ImageButton frontBackSwitcher;

    private ImageButton takePictureButton;

    private ImageButton backView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        cameraView = findViewById(R.id.camera);
        flashSwitch = findViewById(R.id.flash_switch_view);
        frontBackSwitcher = findViewById(R.id.front_back_camera_switcher);
        backView = findViewById(R.id.back_view);
        cameraView.addCallback(cameraCallback);

        takePictureButton = findViewById(R.id.take_picture);
        takePictureButton.setOnClickListener(clickListener);
        flashSwitch.setOnClickListener(clickListener);
        frontBackSwitcher.setOnClickListener(clickListener);

        backView.setOnClickListener(clickListener);

        beautyButton = findViewById(R.id.btn_beauty);
        beautyButton.setOnClickListener(clickListener);

        // raise the beauty button when header, preview and toolbar together exceed the root height
        beautyButton.post(new Runnable() {
            @Override
            public void run() {
                // Runs via post after layout, so the measured heights are real rather than zero.
                // Example: header 100 px, preview 1000 px, toolbar 200 px and root 1200 px
                // overflow by 100 px, so the bottom margin becomes 100 px plus 14 dp converted to
                // pixels.
                int headerBarHeight = findViewById(R.id.header_bar).getHeight();
                int cameraViewHeight = cameraView.getHeight();
                int toolbarHeight = findViewById(R.id.toolbar).getHeight();
                int rootHeight = findViewById(R.id.root).getHeight();

                if (headerBarHeight + cameraViewHeight + toolbarHeight > rootHeight) {
                    ((RelativeLayout.LayoutParams) beautyButton.getLayoutParams()).bottomMargin = headerBarHeight
                            + cameraViewHeight + toolbarHeight - rootHeight
                            + DisplayUtils.dpToPx(BMojiApp.getInstance(), 14.0F);
                    beautyButton.requestLayout();
                }
            }
        });

        // Stores the negation of the saved preference because toggleBeauty flips it back. Example:
        // saved true gives false here; toggleBeauty then sets the on icon, flips to true, enables
        // the preview filter and writes true back. The stored choice is restored and applied in
        // one path.
        beautyEnabled = !com.rennemex.bmoji.utils.PreferencesUtils.getBoolean("bety_switch", true);
        toggleBeauty();
        if (!cameraView.hasFrontFacingCamera()) {
            // fall back to the back camera
            cameraView.setFacing(0);
        }
        // Set before any picture is taken, so the caller receives RESULT_OK even when the activity
        // is closed with the back button.
        setResult(RESULT_OK);
    }

    private ImageButton beautyButton;

    /**
     * Also read on the picture-processing thread in onPictureTaken to decide whether the saved
     * photo gets the GPUImage beauty filter.
     */
    private boolean beautyEnabled = true;

    /**
     * Inverts beautyEnabled and applies the new value to the preview filter and the preference.
     * The background is chosen from the old value, so ic_beauty_on is shown when the filter is
     * being turned on.
     */
    private void toggleBeauty() {
        if (beautyEnabled) {
            beautyButton.setBackgroundResource(R.drawable.ic_beauty_off);
        } else {
            beautyButton.setBackgroundResource(R.drawable.ic_beauty_on);
        }
        beautyEnabled = !beautyEnabled;
        cameraView.setBeautyFilter(beautyEnabled);
        com.rennemex.bmoji.utils.PreferencesUtils.putBoolean("bety_switch", beautyEnabled);
    }

    /**
     * Holds only the most recent detection: detectFace replaces it, and both the dialog's cancel
     * listener and onDestroy cancel and clear it.
     */
    private FaceDetectTask detectTask;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.front_back_camera_switcher:
                if (cameraView != null && cameraView.hasFrontFacingCamera()) {

                    // The mask, sized to the preview height, covers the preview while the camera
                    // switches facing. The listener set below hides it 100 ms after being invoked
                    // and then removes itself so it acts once.
                    final View mask = findViewById(R.id.camera_mask);
                    mask.setVisibility(View.VISIBLE);
                    mask.getLayoutParams().height = cameraView.getLayoutParams().height;
                    int facing = cameraView.getFacing();
                    // facing 1 is the front camera, 0 the back camera
                    cameraView.setFacing(facing == 1 ? 0 : 1);

                    // update log
                    if (facing == 1) {
                        StatisticSender.recordEvent(100013);
                    } else {
                        StatisticSender.recordEvent(100014);
                    }

                    cameraView.setCameraListener(new jp.co.cyberagent.android.gpuimage.a.a() {
                        @Override
                        public void a() {
                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mask.setVisibility(View.GONE);
                                }
                            }, 100);
                            cameraView.setCameraListener(null);
                        }
                    });
                }
                break;
            case R.id.flash_switch_view:
                // Cycles 0, 1, 2, 0 through the three modes, and the icon and the camera flash are
                // both updated from the same index.
                flashIndex = (flashIndex + 1) % FLASH_MODES.length;
                flashSwitch.setImageDrawable(ContextCompat.getDrawable(CameraActivity.this, FLASH_ICONS[flashIndex]));
                cameraView.setFlash(FLASH_MODES[flashIndex]);
                break;
            case R.id.take_picture:
                if (cameraView != null) {
                    // The button stays unclickable until restoreCapture() runs from a
                    // face-detection callback, or when the picture cannot be saved.
                    takePictureButton.setClickable(false); // prevent pressing twice
                    // The captured bytes come back through onPictureTaken of cameraCallback,
                    // registered in onCreate.
                    if (cameraView.isCameraOpened()) {
                        cameraView.takePicture();
                        Logger.info("take_picture");
                    } else {
                        Logger.debug("take_picture isCameraOpened false");
                    }
                }
                break;
            case R.id.btn_beauty:
                toggleBeauty();
                break;
            case R.id.back_view:
                finish();
                break;
            }
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy. Its methods restore the flash mode and
     * drive the capture pipeline.
     */
    private CameraView.Callback cameraCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView view) {
            Logger.info(TAG, "onCameraOpened");
            // Flash is reapplied only for the back camera, so the chosen mode survives a camera
            // reopen after resume or after switching back.
            if (cameraView.getFacing() == 0) {
                cameraView.setFlash(FLASH_MODES[flashIndex]);
            }
        }

        @Override
        public void onCameraClosed(CameraView view) {
            Logger.info(TAG, "onCameraClosed");
        }

        @Override
        public void onPictureTaken(CameraView view, final byte[] data) {
            Logger.info(TAG, "onPictureTaken " + data.length);

            // Read on the calling thread before the background task starts, so a facing switch
            // during processing does not change how this picture is mirrored or rotated.
            final int facing = cameraView.getFacing();
            // update log
            if (facing == 1) {
                StatisticSender.recordEvent(200007, "faceFrontCamera");
            } else {
                StatisticSender.recordEvent(200007, "faceBackCamera");
            }
            StatisticSender.recordWithValue(200051, beautyEnabled ? 1 : 0);

            // Decoding, filtering and saving run off the main thread. The progress dialog is shown
            // through a main-looper Handler because dialogs must be touched on the UI thread.
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogHelper.getInstance().showDialog(CameraActivity.this);
                        }
                    });

                    try {
                        if (data == null || data.length == 0) {
                            throw new IOException("no picture data");
                        }

                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                        // Front-camera shots go through mirrorBitmap, which also turns landscape
                        // images upright. Back-camera shots are rotated by the angle
                        // CameraUtils.getOrientation reads from the JPEG bytes.
                        if (facing == 1) {
                            // reflect
                            bitmap = mirrorBitmap(bitmap);
                        } else {
                            bitmap = BitmapUtils.rotateBitmap(bitmap, CameraUtils.getOrientation(data));
                        }

                        // If the factory returns no file, the picture goes under the tmp external
                        // files directory, named after System.currentTimeMillis() with a .jpg
                        // suffix.
                        pictureFile = CaptureFileFactory.createCaptureFile(CameraActivity.this);
                        if (pictureFile == null) {
                            String filePath = String.format("%s/%s.jpg",
                                    StorageUtils.getExternalFilesDir(getApplicationContext(), "tmp").getPath(), System.currentTimeMillis());
                            pictureFile = new File(filePath);
                        }

                        // add beauty filter
                        if (beautyEnabled) {
                            // The saved image is filtered only when beautyEnabled is true at this
                            // moment, as read on the worker thread.
                            GPUImage gpuImage = new GPUImage(getApplicationContext());
                            jp.co.cyberagent.android.gpuimage.b.a beautyFilter = new jp.co.cyberagent.android.gpuimage.b.a();
                            gpuImage.setFilter(beautyFilter);
                            bitmap = gpuImage.getBitmapWithFilterApplied(bitmap);
                        }
                        // Written at JPEG quality 100 and announced through notifyFileAdded before
                        // detection, so the file exists when the task reads it by path.
                        BitmapUtils.compressBitmapToFile(bitmap, pictureFile, Bitmap.CompressFormat.JPEG, 100);

                        Uri contentUri = Uri.fromFile(pictureFile);
                        AppUtils.notifyFileAdded(getApplicationContext(), contentUri);

                        // run face detection on the saved picture
                        detectFace(pictureFile.getAbsolutePath(), new FaceDetectCallback() {
                            @Override
                            public void onStart() {
                                Logger.info("onPreDetect " + pictureFile.getAbsolutePath());
                            }

                            @Override
                            public void onFailed(int ecode, String emsg) {
                                restoreCapture(true);
                                Logger.info("errorCode:" + ecode);
                                Logger.info("errorMsg:" + emsg);

                                // After a failure the camera is stopped and started again so a new
                                // shot can be taken. Only error code 0 also shows the no-face
                                // toast and records the statistic.
                                cameraView.stop();
                                cameraView.start();

                                if (ecode == 0) {
                                    ToastUtils.getInstance().showNoFaceToast(1);

                                    StatisticSender.recordWithValue(200036, 2);
                                }
                            }
                            
                            @Override
                            public void onCancelled() {
                                restoreCapture(false);
                                Logger.info("onDetectCancelled");
                            }

                            @Override
                            public void onSuccess(Boolean result) {
                                // Resets the button and dialog before handing the saved path to
                                // UCropActivity.a and finishing this activity.
                                restoreCapture(false);

                                // call edit page
                                UCropActivity.a(CameraActivity.this, pictureFile.getAbsolutePath(), "camera");
                                finish();

                                StatisticSender.recordWithValue(200036, 1);
                            }
                        }, false);
                    } catch (Exception e) {
                        // Any exception from decoding, filtering or saving lands here.
                        // restoreCapture is posted to the main looper so the shutter becomes
                        // clickable again and the dialog closes.
                        Logger.debug(TAG, "Cannot write to " + pictureFile + e.getMessage());
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                restoreCapture(false);
                            }
                        });
                    }
                }
            });
        }
    };

    /**
     * Re-enables the shutter disabled in the click handler and dismisses the shared progress
     * dialog. The save failure path posts it to the main looper because both calls touch the UI.
     */
    private void restoreCapture(boolean hasface) {
        takePictureButton.setClickable(true);
        ProgressDialogHelper.getInstance().dismiss();
    }

    /**
     * Flips horizontally with a -1 x scale and also rotates 90 degrees when the source is
     * landscape. Example: a 4000x3000 input becomes a mirrored 3000x4000 bitmap. The input is
     * recycled in finally in every case, so callers may use only the returned bitmap, which is
     * null if creation threw.
     */
    private Bitmap mirrorBitmap(Bitmap bitmap) {
        Bitmap tmp = null;
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // Setup matrix for flipping
            Matrix m = new Matrix();
            // Horizontal Reflection
            m.postScale(-1, 1); // 镜像水平翻转
            if (w > h) {
                m.postRotate(90);
            }

            // Create a flipped bitmap by applying the matrix
            tmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
        } catch (Throwable e) {
            Logger.error(TAG, "Error saving file: " + e.getMessage());
            return null;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return tmp;
    }

    /**
     * Assigned on the worker thread in onPictureTaken and read by the detection callbacks to pass
     * the saved path on.
     */
    private File pictureFile;

    @Override
    protected void onDestroy() {
        // The callback is detached before super.onDestroy so no picture is delivered to a
        // destroyed activity. The dialog is then dismissed and any running detection cancelled.
        cameraView.removeCallback(cameraCallback);
        cameraCallback = null;

        super.onDestroy();
        ProgressDialogHelper.getInstance().dismiss();
        // cancel task
        if (detectTask != null) {
            if (!detectTask.isCancelled()) {
                detectTask.cancelTask();
            }
            detectTask = null;
        }
    }

    @Override
    protected void onPause() {
        // The camera is released while paused and reopened in onResume, where onCameraOpened
        // reapplies the flash mode.
        cameraView.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.start();
    }

    /**
     * Does nothing once the activity is destroyed. The cancel listener goes on the shared progress
     * dialog, so cancelling the dialog cancels and clears this task. The task receives the image
     * path, its callback and the ComponentInitializer singleton, and runs on the cached executor.
     */
    public void detectFace(String imagePath, FaceDetectCallback callback, boolean showProgress) {
        if (isDestroyed()) {
            return;
        }
        // add cancel option
        ProgressDialogHelper.getInstance().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (detectTask != null) {
                    if (!detectTask.isCancelled()) {
                        detectTask.cancelTask();
                    }
                    detectTask = null;
                }
            }
        });

        detectTask = new FaceDetectTask(this, imagePath);
        detectTask.setShowProgress(showProgress);
        detectTask.setCallback(callback);
        detectTask.executeOnExecutor(TaskExecutor.getInstance().getCachedExecutor(), ComponentInitializer.getInstance());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When FeedbackGuide shows its rating dialog, the back key returns false without calling
        // super, so the default back handling does not close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && FeedbackGuide.getInstance().maybeShowRatingDialog(this)) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
