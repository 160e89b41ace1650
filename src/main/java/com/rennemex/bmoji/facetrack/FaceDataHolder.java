/*
 * Estimates the emotion of the tracked face in camera preview frames. The constructor starts an
 * asynchronous setup that creates a RenderScript YUV-to-RGB converter and a dedicated handler
 * thread. submitFrame passes at most one NV21 frame at a time to that thread, where it is
 * converted to a bitmap, rotated and mirrored, cropped around the tracked landmarks, scaled to 64
 * by 64 and classified. Non-empty results are posted back to the same thread as a second message
 * type and handed to the result listener, so the listener runs on that background thread.
 */
package com.rennemex.bmoji.facetrack;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.rennemex.bmimage.tensorflow.EmotionRecognizer;
import com.rennemex.bmimage.tensorflow.TensorFlowEmotionRecognizer;
import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.util.TaskExecutor;
import com.rennemex.bmoji.utils.BitmapUtils;
import com.sensetime.stmobile.model.STMobileFaceAction;
import com.sensetime.stmobile.model.STPoint;

import java.util.List;

public class FaceDataHolder {
    private static FaceDataHolder instance;
    private Bitmap frameBitmap;
    private RenderScript renderScript;
    private ScriptIntrinsicYuvToRGB yuvToRgbScript;
    private Type.Builder yuvTypeBuilder;
    private Type.Builder rgbaTypeBuilder;
    private Allocation yuvAllocation;
    private Allocation rgbaAllocation;
    private ResultListener resultListener;
    private byte[] yuvData;
    private int frameHeight;
    private int frameWidth;
    private STMobileFaceAction faceAction;
    private EmotionRecognizer classifier;
    private HandlerThread trackerThread;
    private Handler handler;
    /**
     * Volatile because the caller's thread sets it in submitFrame and the handler thread clears
     * it.
     */
    private volatile boolean processing;
    private int rotation;
    private boolean mirrored;

    public interface ResultListener {
        void onResult(List<EmotionRecognizer.Recognition> result);
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Takes the height before the width; both must describe the NV21 data in yuvData.
     */
    public void submitFrame(int height, int width, byte[] yuvData, STMobileFaceAction action) {
        // Frames are dropped while one is queued or being processed, and before the constructor's
        // asynchronous setup has created the handler. The array is stored, not copied, so the
        // caller must leave it untouched until processing ends.
        if (processing || handler == null) {
            return;
        }
        this.yuvData = yuvData;
        frameHeight = height;
        frameWidth = width;
        faceAction = action;
        processing = true;
        handler.obtainMessage(1).sendToTarget();
    }

    /**
     * Synchronized with release, so the classifier and frame bitmap cannot be freed in the middle
     * of a frame.
     */
    private synchronized void processFrame() {
        try {
            if (faceAction == null) {
                return;
            }
            if (yuvToRgbScript == null) {
                return;
            }
            // The types and allocations are built once, from the size of the first frame that gets
            // this far, and reused for every later frame.
            if (yuvTypeBuilder == null) {
                yuvTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript)).setX(frameWidth).setY(frameHeight).setYuvFormat(ImageFormat.NV21);
                yuvAllocation = Allocation.createTyped(renderScript, yuvTypeBuilder.create(), Allocation.USAGE_SCRIPT);
                rgbaTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(frameWidth).setY(frameHeight);
                rgbaAllocation = Allocation.createTyped(renderScript, rgbaTypeBuilder.create(), Allocation.USAGE_SCRIPT);
            }
            // An NV21 buffer holds width*height*3/2 bytes, for example 460800 bytes for a 640 by
            // 480 frame.
            yuvAllocation.copyFrom(yuvData);
            yuvToRgbScript.setInput(yuvAllocation);
            yuvToRgbScript.forEach(rgbaAllocation);
            // The bitmap is reused from frame to frame; release recycles it and nulls it, so the
            // next frame makes a new one.
            if (frameBitmap == null) {
                frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            }
            rgbaAllocation.copyTo(frameBitmap);
            Bitmap transformed = frameBitmap;
            // The rotation comes before the horizontal flip, and createBitmap moves the result
            // back into view, so a 640 by 480 frame rotated by 90 becomes 480 by 640. One device
            // model is always flipped, as if mirrored.
            if (rotation != 0 || mirrored || Build.MODEL.equalsIgnoreCase("Nexus 5X")) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                if (mirrored || Build.MODEL.equalsIgnoreCase("Nexus 5X")) {
                    matrix.postScale(-1, 1);
                }
                transformed = Bitmap.createBitmap(frameBitmap, 0, 0, frameBitmap.getWidth(), frameBitmap.getHeight(), matrix, true);
            }

            // The rect starts inverted, with left at the width, right at 0, top at the height and
            // bottom at 0, so the first point sets all four edges.
            Rect faceRect = new Rect(transformed.getWidth(), transformed.getHeight(), 0, 0);
            for (int i=0; i<faceAction.getFace().getPoints_array().length; i++) {
                STPoint point = faceAction.getFace().getPoints_array()[i];
                if (point.getX() < faceRect.left) {
                    faceRect.left = (int) point.getX();
                }
                if (point.getX() > faceRect.right) {
                    faceRect.right = (int) point.getX();
                }
                int pointY;
                // The y value is flipped against the height unless the image is mirrored; at
                // height 640, a point with y 200 gives 440.
                if (mirrored || Build.MODEL.equalsIgnoreCase("Nexus 5X")) {
                    pointY = (int) point.getY();
                }else {
                    pointY = transformed.getHeight() - (int) point.getY();
                }
                if (pointY < faceRect.top) {
                    faceRect.top = pointY;
                }
                if (pointY > faceRect.bottom) {
                    faceRect.bottom = pointY;
                }
            }

            int faceWidth = faceRect.width();
            int faceHeight = faceRect.height();
            // Enlarge the face box, with extra room above it.
            faceRect.left -= 0.1F*faceWidth;
            // The float results are truncated back to int. A 100 by 100 box from (200,300) to
            // (300,400) becomes (190,270) to (310,410).
            faceRect.top -= 0.3F*faceHeight;
            faceRect.right += 0.1F*faceWidth;
            faceRect.bottom += 0.1F*faceHeight;
            // Clamping keeps the crop inside the bitmap. A crop with zero or negative size, as
            // when there are no points, makes createBitmap throw, the outer catch ends the frame
            // and no result is sent.
            if (faceRect.left < 0) {
                faceRect.left = 0;
            }
            if (faceRect.top < 0) {
                faceRect.top = 0;
            }
            if (faceRect.right > transformed.getWidth()) {
                faceRect.right = transformed.getWidth();
            }
            if (faceRect.bottom > transformed.getHeight()) {
                faceRect.bottom = transformed.getHeight();
            }
            Bitmap cropped = Bitmap.createBitmap(transformed, faceRect.left, faceRect.top, faceRect.width(), faceRect.height());
            Bitmap resized = BitmapUtils.resizeBitmap(cropped, 64, 64, true);
            // The classifier is created on the first frame and again after each release. If
            // creation fails it stays null, this frame ends in the outer catch and the next frame
            // tries again.
            if (classifier == null) {
                try {
                    classifier = TensorFlowEmotionRecognizer.create(BMojiApp.getInstance().getAssets());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            List<EmotionRecognizer.Recognition> emotions = classifier.recognizeImage(resized);
            resized.recycle();
            if (emotions != null && !emotions.isEmpty()) {
                // The result is posted as message 2 to the same handler and delivered after the
                // current message has finished.
                handler.obtainMessage(2, emotions).sendToTarget();
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The angle is in degrees and passed to Matrix.postRotate; it is read on the handler thread
     * when the next frame is processed.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    private FaceDataHolder() {
        // Until this task finishes, the handler is null and submitFrame drops every frame; if
        // setup throws, frames stay dropped.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    renderScript = RenderScript.create(BMojiApp.getInstance());
                    yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
                    trackerThread = new HandlerThread("BMoji-emotion-track");
                    trackerThread.start();
                    handler = new Handler(trackerThread.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 1:
                                    // submitFrame set the flag when it queued the frame; it is
                                    // cleared once the frame is done.
                                    processFrame();
                                    // processFrame catches everything, so the flag is cleared
                                    // after early returns and failures too, and the next frame is
                                    // accepted.
                                    processing = false;
                                    break;
                                case 2:
                                    // msg.obj is always the recognition list from processFrame, so
                                    // the unchecked cast holds.
                                    if (resultListener != null && msg.obj != null) {
                                        List<EmotionRecognizer.Recognition> result = (List<EmotionRecognizer.Recognition>) msg.obj;
                                        resultListener.onResult(result);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The classifier and frame bitmap are rebuilt by the next processed frame. The handler thread
     * and RenderScript objects stay alive. A frame being processed is finished first.
     */
    public synchronized void release() {
        if (classifier != null) {
            classifier.close();
            classifier = null;
        }
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
    }

    public static FaceDataHolder getInstance() {
        if (instance == null) {
            synchronized (FaceDataHolder.class) {
                if (instance == null) {
                    instance = new FaceDataHolder();
                }
            }
        }
        return instance;
    }
}
