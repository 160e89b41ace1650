/*
 * Shows a face model in a GLSurfaceView and moves it with touch. loadModel creates the
 * SceneRenderer, loads the model, installs the renderer and sets up pinch scaling, so it must run
 * before the other methods that use the renderer: changeModel, onResume, onPause, release and
 * touch handling. The camera methods check for a camera display and otherwise do nothing or return
 * defaults. One-finger drags and pinches go to the renderer's FaceProcessor. setVideoEncoder hands
 * the encoder to the renderer on the GL thread, and while an encoder is set, touches no longer
 * move the model.
 */
package com.rennemex.bmoji.display;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.rennemex.bmoji.effect.FaceProcessor;
import com.rennemex.bmoji.encoder.VideoEncoder;
import com.sensetime.stmobile.model.STMobileFaceAction;

/**
 * 显示模型的GLSurfaceView，支持拖拽和缩放手势
 */
public class Live2dGLSurfaceView extends GLSurfaceView {

    /**
     * Null until loadModel. GLSurfaceView allows setRenderer only once per view, so later model
     * swaps go through changeModel.
     */
    private SceneRenderer renderer;

    private ScaleGestureDetector gestureDetector;
    /**
     * Pinch scaling runs only while this is true; dragging does not depend on it.
     */
    private boolean gestureEnabled = true;

    /**
     * Last recorded position of each pointer id; a drag is measured from these values.
     */
    private SparseIntArray pointerX = new SparseIntArray();
    private SparseIntArray pointerY = new SparseIntArray();

    public Live2dGLSurfaceView(Context context) {
        super(context);
    }

    public Live2dGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 加载模型
     */
    public void loadModel(String modelPath, int effectId, float gravityX, float gravityY) {
        renderer = new SceneRenderer(this);
        renderer.loadModel(modelPath, effectId, gravityX, gravityY);
        setRenderer(renderer);
        // The scale listener keeps its own reference to this renderer.
        gestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener(renderer));
    }

    public void updateFaceActions(STMobileFaceAction[] faceActions) {
        if (renderer != null) {
            renderer.setFaceActions(faceActions);
        }
    }

    public void changeModel(String modelPath, int effectId, float gravityX, float gravityY) {
        renderer.changeModel(modelPath, effectId, gravityX, gravityY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        // Dereferences renderer without a check, so a touch before loadModel throws
        // NullPointerException.
        FaceProcessor faceProcessor = renderer.getFaceProcessor();
        // Gestures move the face model only while no video is being encoded and the model accepts
        // the event; otherwise the view's default handling applies.
        if (!renderer.hasEncoder() && faceProcessor != null && faceProcessor.handleTouch(event)) {
            int action = event.getActionMasked();
            // Pointer positions are not updated on moves, so the delta runs from the last recorded
            // position rather than from the previous move. For example, a finger recorded at
            // (100,200) and now at (110,190) gives deltaX 10 and deltaY 10; Y is negated so an
            // upward move is positive.
            if (event.getPointerCount() == 1 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                /** 拖拽 **/
                int index = event.getActionIndex();
                int id = event.getPointerId(index);

                int deltaX = (int) (event.getX() - pointerX.get(id));
                int deltaY = (int) -(event.getY() - pointerY.get(id));

                faceProcessor.moveBy(deltaX, deltaY);

            } else if (action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_POINTER_DOWN
                    || action == MotionEvent.ACTION_POINTER_UP
                    || action == MotionEvent.ACTION_UP
                    || (event.getPointerCount() == 2)) {

                // Every two-pointer event, moves included, records the acting pointer again and
                // calls pointerDown, so a drag after a pinch is measured from the latest recorded
                // point.
                int index = event.getActionIndex();
                int id = event.getPointerId(index);
                pointerX.put(id, (int) event.getX(index));
                pointerY.put(id, (int) event.getY(index));

                faceProcessor.pointerDown();

            }
            if (gestureEnabled) {
                gestureDetector.onTouchEvent(event);
            }
        } else {
            result = super.onTouchEvent(event);
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls renderer.resume() after the GL thread resumes; renderer must already exist.
        renderer.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Calls renderer.pause() after the GL thread pauses.
        renderer.pause();
    }

    public void switchCamera() {
        if (hasCameraDisplay())
            renderer.getCameraDisplay().switchCamera();
    }

    public void release() {
        renderer.destroy();
    }

    public void startCapture() {
        if (hasCameraDisplay())
            renderer.getCameraDisplay().start();
    }

    public void stopCapture() {
        if (hasCameraDisplay())
            renderer.getCameraDisplay().stop();
    }

    public int getCameraFacing() {
        // Reports the back camera when no camera display exists.
        return hasCameraDisplay() ? renderer.getCameraDisplay().getCameraFacing() : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public int getPreviewFrameRate() {
        // Falls back to 30 frames per second when there is no renderer or camera proxy.
        return renderer != null && renderer.getCameraProxy() != null ? renderer.getCameraProxy().getCamera().getParameters().getPreviewFrameRate() : 30;
    }

    public void setFaceActionListener(CameraDisplay.FaceActionListener faceActionListener) {
        if (hasCameraDisplay())
            renderer.getCameraDisplay().setFaceListener(faceActionListener);
    }

    public void setCameraAnimationCallback(CameraDisplay.DisplayListener listener) {
        if (hasCameraDisplay())
            renderer.getCameraDisplay().setDisplayListener(listener);
    }

    private boolean hasCameraDisplay() {
        return renderer != null && renderer.getCameraDisplay() != null;
    }

    public boolean isCaptureShown() {
        return hasCameraDisplay() ? renderer.getCameraDisplay().isFullyShown() : false;
    }

    public void setVideoEncoder(final VideoEncoder encoder) {
        // Runs on the GL thread so that eglGetCurrentContext returns the renderer's context, which
        // the encoder needs to share the output texture. A null encoder skips attaching and clears
        // the renderer's encoder, which turns touch gestures back on.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (encoder != null) {
                        encoder.attachToContext(EGL14.eglGetCurrentContext(), renderer.getOutputTexture());
                    }
                    renderer.setEncoder(encoder);
                }
            }
        });
    }

    public void setSurfaceCreateCallback(SceneRenderer.SurfaceCreatedListener listener) {
        // Does nothing before loadModel, because the renderer does not exist yet.
        if (renderer != null)
            renderer.setListener(listener);
    }

    /**
     * Forwards pinch begin, scale and end to the renderer's FaceProcessor when one exists.
     */
    private static class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        private SceneRenderer renderer;

        public ScaleListener(SceneRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (renderer != null && renderer.getFaceProcessor() != null)
                renderer.getFaceProcessor().scale(detector.getScaleFactor());
            // Returning false makes ScaleGestureDetector keep accumulating, so each scale factor
            // is measured from the start of the pinch rather than from the previous event.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (renderer != null && renderer.getFaceProcessor() != null)
                renderer.getFaceProcessor().beginScale();
            // Returning true accepts the pinch, so onScale and onScaleEnd are called for it.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (renderer != null && renderer.getFaceProcessor() != null)
                renderer.getFaceProcessor().endScale();
        }
    }
}
