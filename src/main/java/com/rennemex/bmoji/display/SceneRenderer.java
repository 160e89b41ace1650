/*
 * Renders each GL frame for the camera scene. When the device reports GL_OES_framebuffer_object,
 * the sticker controller draws into an OffscreenBuffer texture, which a GlFilter then draws to the
 * screen; otherwise it draws straight to the current framebuffer. That texture is also exposed
 * through getOutputTexture. An optional encoder gets the watermark texture each frame and encodes
 * after drawing. GLSurfaceView callbacks set the order: onSurfaceCreated detects the extension and
 * loads the watermark, onSurfaceChanged sizes the offscreen buffer, and pause frees its texture so
 * the next frame rebuilds it.
 */
package com.rennemex.bmoji.display;

import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.effect.FaceProcessor;
import com.rennemex.bmoji.effect.StickerController;
import com.rennemex.bmoji.encoder.VideoEncoder;
import com.rennemex.bmoji.glutils.GlFilter;
import com.rennemex.bmoji.glutils.GlRenderFlags;
import com.sensetime.stmobile.model.STMobileFaceAction;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 主要渲染类
 */
public class SceneRenderer implements GLSurfaceView.Renderer {

    private SurfaceCreatedListener callback;
    private boolean hasFramebufferObject = false;
    private OffscreenBuffer offscreenBuffer;
    private GlFilter filter;
    /**
     * Volatile, so a change made by setEncoder on another thread is seen by the render thread's
     * reads.
     */
    private volatile VideoEncoder encoder;
    private int effectId;
    private StickerController stickerController;
    private int watermarkTexture = -1;
    private int outputTexture;
    private int viewWidth, viewHeight;
    /**
     * Kept from onSurfaceCreated for pause and destroy, which get no GL argument.
     */
    private GL10 gl;

    public SceneRenderer(GLSurfaceView glSurfaceView) {
        this.stickerController = StickerController.start(glSurfaceView);
        this.offscreenBuffer = new OffscreenBuffer();
    }

    /**
     * Clearing the encoder gives the previous one a last drawFrame call, with a null GL and
     * texture -1, before the field is dropped.
     */
    public void setEncoder(VideoEncoder encoder) {
        if ((encoder == null) && (this.encoder != null)) {
            this.encoder.drawFrame(null, -1);
        }
        this.encoder = encoder;
    }

    public void setFaceActions(STMobileFaceAction[] stMobileFaceActions) {
        stickerController.onFaceActions(stMobileFaceActions);
    }

    private boolean hasFramebufferObjectExtension(GL10 gl) {
        return hasGlExtension(gl, "GL_OES_framebuffer_object");
    }

    private boolean hasGlExtension(GL10 gl, String name) {
        // Padding both strings with spaces means only whole tokens match: a list holding only
        // GL_OES_framebuffer_object_ext would not match GL_OES_framebuffer_object.
        return (" " + gl.glGetString(GL10.GL_EXTENSIONS) + " ").indexOf(" " + name + " ") >= 0;
    }

    public void setListener(SurfaceCreatedListener surfaceCreatedListener) {
        this.callback = surfaceCreatedListener;
    }

    public void loadModel(String modelPath, int effectId, float gravityX, float gravityY) {
        this.effectId = effectId;
        stickerController.setEffectParam(modelPath, effectId);
    }

    public void changeModel(String modelPath, int effectId, float gravityX, float gravityY) {
        // Like loadModel, this records effectId, but it hands the path and id to setEffectFlag
        // instead of setEffectParam.
        this.effectId = effectId;
        stickerController.setEffectFlag(modelPath, effectId);
    }

    public int getOutputTexture() {
        return outputTexture;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig eGLConfig) {
        this.gl = gl;
        stickerController.onSurfaceCreated(gl, eGLConfig);
        hasFramebufferObject = hasFramebufferObjectExtension(gl);
        // The listener must be set before the surface is created, because it is called here
        // without a null check.
        callback.onSurfaceCreated();
        filter = new GlFilter();
        watermarkTexture = GlHelper.loadBitmapTextureRecycled(gl, BitmapFactory.decodeResource(BMojiApp.getInstance().getResources(), R.drawable.ic_watermask));
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        stickerController.onSurfaceChanged(gl, width, height);
        if (hasFramebufferObject) {
            // 0 names the default framebuffer, so unbinding the offscreen buffer returns drawing
            // to the window surface.
            offscreenBuffer.init(gl, width, height, 0);
        }
    }

    public void onDrawFrame(GL10 gl) {
        if (gl != null) {
            // Tracking mode is on exactly while an encoder is set.
            stickerController.setTrackingMode(encoder != null);
            if (encoder != null) {
                encoder.drawFrame(gl, watermarkTexture);
            }
            // After pause releases the texture its id is -1, so the buffer is rebuilt here at the
            // last view size.
            if (hasFramebufferObject && offscreenBuffer.getTextureId() == -1) {
                offscreenBuffer.init(gl, viewWidth, viewHeight, 0);
            }

            try {
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                // This colour applies to later clears, not to the glClear just above.
                gl.glClearColor(0.95f, 0.95f, 0.95f, 1.0f);
                if (hasFramebufferObject) {
                    // This binds the offscreen framebuffer, so the sticker controller below draws
                    // into its texture.
                    offscreenBuffer.bindFramebuffer(gl);
                    gl.glClearColor(0.95f, 0.95f, 0.95f, 1.0f);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                    stickerController.onDrawFrame(gl);
                    offscreenBuffer.unbindFramebuffer(gl);
                    // The viewport is reset to the view size before the texture is drawn back to
                    // the screen.
                    gl.glViewport(0, 0, viewWidth, viewHeight);
                    outputTexture = offscreenBuffer.getTextureId();
                    // The projection is pushed and reset to identity so the filter draws in clip
                    // space, and the pop restores it afterwards.
                    gl.glMatrixMode(GL10.GL_PROJECTION);
                    gl.glPushMatrix();
                    gl.glLoadIdentity();
                    filter.draw(gl, outputTexture);
                    gl.glPopMatrix();
                } else {
                    // outputTexture is not updated on this path.
                    stickerController.onDrawFrame(gl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Encoding sits outside the try, so it still runs when drawing threw. It needs both
            // offscreen support and an encoder.
            if (hasFramebufferObject && encoder != null) {
                GlRenderFlags.encoderActive = true;
                encoder.encodeFrame();
            }
        }
    }

    public void resume() {
        this.stickerController.resume();
    }

    public void pause() {
        if (this.hasFramebufferObject) {
            // Freeing the texture sets its id to -1, which makes onDrawFrame call init again after
            // resume.
            this.offscreenBuffer.releaseTexture(this.gl);
        }
        this.stickerController.pause();
    }

    public void destroy() {
        this.stickerController.release();
        GlHelper.deleteTexture(this.gl, this.watermarkTexture);
    }

    public boolean hasEncoder() {
        return encoder != null;
    }

    public FaceProcessor getFaceProcessor() {
        return this.stickerController.getFaceProcessor();
    }

    public CameraDisplay getCameraDisplay() {
        return this.stickerController.getDisplay();
    }

    public CameraProxy getCameraProxy() {
        // Unlike getCameraDisplay, this returns null for a missing controller or display.
        if (this.stickerController == null || this.stickerController.getDisplay() == null) {
            return null;
        }
        return this.stickerController.getDisplay().camera;
    }


    public interface SurfaceCreatedListener {
        void onSurfaceCreated();
    }

}
