/*
 * Keeps the face SDK's detection and tracking engines in a process-wide singleton, together with
 * the results of the last still-image detection: the source and preview bitmaps, the landmark
 * points and the 106-point landmark object. init builds both engines on a background task, and
 * only if the license check passes. Only after that does it set the flag that lets the engine
 * getters return them, so callers see null until then and again after release. The bitmap setters
 * recycle the bitmap they replace, so a bitmap passed in here belongs to this holder from then on.
 */
package com.rennemex.bmoji.facetrack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.rennemex.bmoji.util.Logger;
import com.rennemex.bmoji.util.TaskExecutor;
import com.sensetime.stmobile.STFaceDetectionNative;
import com.sensetime.stmobile.STFaceTrackingNative;
import com.sensetime.stmobile.model.STMobile106;
import com.sensetime.stmobile.utils.STLicenseUtils;

public class ComponentInitializer {
    private static ComponentInitializer instance;
    private Bitmap sourceBitmap;
    private Bitmap previewBitmap;
    private PointF[] facePoints;
    private STMobile106 landmarks106;
    private STFaceDetectionNative detectionEngine;
    private STFaceTrackingNative trackingEngine;
    private boolean initialized;

    private ComponentInitializer(){
    }

    /**
     * Every call takes the class lock, and the instance is created on the first call only.
     */
    public static ComponentInitializer getInstance() {
        synchronized (ComponentInitializer.class) {
            if (instance == null) {
                instance = new ComponentInitializer();
            }
        }
        return instance;
    }

    /**
     * Returns at once, and the engines are ready only when getDetectionEngine stops returning
     * null. If the license check fails, no engine is created and the flag stays false, so both
     * getters keep returning null.
     */
    public void init(final Context context) {
        TaskExecutor.getInstance().executeCached(new Runnable() {
            @Override
            public void run() {
                if (!STLicenseUtils.checkLicense(context)) {
                    ComponentInitializer.this.initialized = false;
                    Logger.debug("You should be authorized first");
                    return;
                }
                trackingEngine = new STFaceTrackingNative();
                detectionEngine = new STFaceDetectionNative();
                detectionEngine.createInstanceFromAssetFile(0, "face_detect_2.0.0.model", context.getAssets());
                trackingEngine.createInstanceFromAssetFile(48, "face_track_3.3.0.model", context.getAssets());
                // The flag is set only after both engines exist, so a getter that sees it set
                // never returns half of the pair.
                ComponentInitializer.this.initialized = true;
            }
        });
    }

    /**
     * Recycles the stored bitmaps, clears the points and destroys both engines, which the getters
     * then no longer return; landmarks106 is kept.
     */
    public void release() {
        initialized = false;
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (facePoints != null) {
            facePoints = null;
        }
        // The destroyed engines stay referenced, hidden behind the cleared flag, until a later
        // init replaces them and sets the flag again.
        if (trackingEngine != null) {
            trackingEngine.destroy();
        }
        if (detectionEngine != null) {
            detectionEngine.destroy();
        }
    }

    public STMobile106 getLandmarks106() {
        return landmarks106;
    }

    public void setLandmarks106(STMobile106 landmarks) {
        this.landmarks106 = landmarks;
    }

    public PointF[] getFacePoints() {
        return facePoints;
    }

    public void setFacePoints(PointF[] facePoints) {
        // Dropping the old array only drops the reference; unlike the bitmaps, point arrays need
        // no recycling.
        if (this.facePoints != null) {
            this.facePoints = null;
        }
        this.facePoints = facePoints;
    }

    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        // A previous bitmap that is still alive is recycled before the new one is stored, so a
        // caller must not keep drawing a bitmap once it has been replaced here.
        if (this.sourceBitmap != null && !this.sourceBitmap.isRecycled()) {
            this.sourceBitmap.recycle();
            this.sourceBitmap = null;
        }
        this.sourceBitmap = sourceBitmap;
    }

    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    public void setPreviewBitmap(Bitmap previewBitmap) {
        if (this.previewBitmap != null && !this.previewBitmap.isRecycled()) {
            this.previewBitmap.recycle();
            this.previewBitmap = null;
        }
        this.previewBitmap = previewBitmap;
    }

    public STFaceTrackingNative getTrackingEngine() {
        // Null while init's task has not finished, after a failed license check and after release.
        return initialized ? trackingEngine : null;
    }

    public STFaceDetectionNative getDetectionEngine() {
        return initialized ? detectionEngine : null;
    }

}
