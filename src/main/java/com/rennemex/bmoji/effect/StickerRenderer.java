package com.rennemex.bmoji.effect;

import android.opengl.GLSurfaceView;

import com.rennemex.bmoji.display.CameraDisplay;
import com.rennemex.bmoji.resource.BmojiResource;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The camera layer: the camera picture, drawn in a window at the top right of the view that
 * opens and closes with an animation.
 */
public class StickerRenderer extends Sticker {
    private final CameraDisplay cameraDisplay;

    public StickerRenderer(BmojiResource resource, GLSurfaceView view) {
        super(resource);
        cameraDisplay = new CameraDisplay(view);
    }

    public CameraDisplay getCameraDisplay() {
        return cameraDisplay;
    }

    /** Called before each frame; the camera layer keeps no per-frame state. */
    public void reset() {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        cameraDisplay.onSurfaceCreated(gl, config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // A third of the view's width, in the camera's 3:4 portrait shape, with a small margin.
        int w = width / 3;
        int h = w * 4 / 3;
        int margin = width / 30;
        cameraDisplay.onSurfaceChanged(gl, width - w - margin, height - h - margin, w, h, 0, 1f);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        cameraDisplay.onDrawFrame(gl);
    }

    @Override
    public void pause() {
        cameraDisplay.onPause();
    }

    @Override
    public void release() {
        cameraDisplay.release();
    }
}
