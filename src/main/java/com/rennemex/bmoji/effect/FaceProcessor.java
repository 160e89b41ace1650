package com.rennemex.bmoji.effect;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.rennemex.bmimage.live2d.Live2DManager;
import com.rennemex.bmoji.resource.AnimojiPosition;
import com.sensetime.stmobile.model.STMobileFaceAction;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The face-driven model: loads the model of a model.json, turns it with the tracked face and
 * draws it in its place on screen. The place comes from the scene (AnimojiPosition) and, while no
 * scene sets it (enabled), from the user's drag and pinch.
 */
public class FaceProcessor {
    private final AnimojiPosition position;
    /**
     * Written from other threads and read on the GL thread, which alone loads models because
     * loading needs the GL.
     */
    private volatile String pendingModel;
    private String loadedModel;
    /**
     * True until a scene places the model; then touch and the user's offsets are ignored.
     */
    private volatile boolean enabled = true;
    private volatile boolean hasFace;
    private volatile boolean tracked;
    private int viewWidth, viewHeight;
    private int offsetX, offsetY, baseOffsetX, baseOffsetY;
    private float scale = 1f, baseScale = 1f;

    public FaceProcessor(AnimojiPosition position) {
        this.position = position;
    }

    public AnimojiPosition getPosition() {
        return position;
    }

    /** Enabled: the model may be moved and scaled by touch (no scene places it). */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** First model, from loadModel. */
    public void setParam(String modelPath, int value) {
        pendingModel = modelPath;
    }

    /** Another model, from changeModel; it keeps the place the user gave the last one. */
    public void setFlag(String modelPath, int value) {
        pendingModel = modelPath;
    }

    public void update(STMobileFaceAction[] faces) {
        tracked = faces != null && faces.length > 0;
        if (tracked) {
            Live2DManager.getInstance().updateFace(faces[0].getFace());
        }
    }

    /** Whether the camera picture is shown beside the model. */
    public void setHasFace(boolean hasFace) {
        this.hasFace = hasFace;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface has none of the old textures, so the model is loaded again.
        if (pendingModel == null && Live2DManager.getInstance().hasModel()) {
            pendingModel = loadedModel;
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void onDrawFrame(GL10 gl) {
        // Read once into a local, since other threads may write it between the checks.
        String path = pendingModel;
        if (path != null) {
            pendingModel = null;
            try {
                Live2DManager.getInstance().loadModel(gl, path, 0);
                loadedModel = path;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Rect rect = getModelRect();
        // GL counts y from the bottom of the view.
        gl.glViewport(rect.left, viewHeight - rect.bottom, rect.width(), rect.height());
        if (tracked) {
            Live2DManager.getInstance().drawWithFace(gl);
        } else {
            Live2DManager.getInstance().drawWithDefaults(gl);
        }
        // Restores the full viewport so the layers drawn after the model fill the view.
        gl.glViewport(0, 0, viewWidth, viewHeight);
    }

    /**
     * The model's square in view pixels (y down): the scene's place, else the centred square of
     * the view's width, moved and scaled by the user around its centre.
     */
    public Rect getModelRect() {
        // The side is the view's shorter edge.
        Rect rect = position.computeRect(viewWidth, viewHeight, Math.min(viewWidth, viewHeight));
        if (enabled) {
            // Example: a 1080 square at scale 0.5 becomes 540, kept on the same centre.
            int w = Math.round(rect.width() * scale);
            int h = Math.round(rect.height() * scale);
            int cx = rect.centerX() + offsetX;
            // Offsets are in model space, where y grows upward.
            int cy = rect.centerY() - offsetY;
            rect.set(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
        }
        return rect;
    }

    public boolean handleTouch(MotionEvent event) {
        return enabled;
    }

    /** The finger's way since it went down, y upward. */
    public void moveBy(int dx, int dy) {
        // Offsets are set from the values saved at pointerDown, not added to, so repeated moves in
        // one gesture do not pile up.
        offsetX = baseOffsetX + dx;
        offsetY = baseOffsetY + dy;
    }

    public void pointerDown() {
        baseOffsetX = offsetX;
        baseOffsetY = offsetY;
    }

    public void beginScale() {
        baseScale = scale;
    }

    /** factor is relative to the start of the pinch. */
    public void scale(float factor) {
        // The pinch result is held between 0.2 and 5 times the base size.
        scale = Math.max(0.2f, Math.min(5f, baseScale * factor));
    }

    public void endScale() {
        baseScale = scale;
    }

    public void release() {
        Live2DManager.getInstance().release();
        // Queued again so the next frame on a new surface reloads the same model.
        pendingModel = loadedModel;
    }
}
