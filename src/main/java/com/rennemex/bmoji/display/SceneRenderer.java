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
    private volatile VideoEncoder sticker;
    private int stickerIndex;
    private StickerController faceTracker;
    private int watermarkTexture = -1;
    private int outputTexture;
    private int viewWidth, viewHeight;
    private GL10 gl;

    public SceneRenderer(GLSurfaceView glSurfaceView) {
        this.faceTracker = StickerController.start(glSurfaceView);
        this.offscreenBuffer = new OffscreenBuffer();
    }

    /**
     * Clearing the sticker gives the previous one a last drawFrame call, with a null GL and
     * texture -1, before the field is dropped.
     */
    public void setEncoder(VideoEncoder sticker) {
        if ((sticker == null) && (this.sticker != null)) {
            this.sticker.drawFrame((GL10) null, -1);
        }
        this.sticker = sticker;
    }

    public void setFaceActions(STMobileFaceAction[] stMobileFaceActions) {
        faceTracker.onFaceActions(stMobileFaceActions);
    }

    private boolean hasGlExtension(GL10 gl) {
        return hasGlExtensionNamed(gl, "GL_OES_framebuffer_object");
    }

    private boolean hasGlExtensionNamed(GL10 gl, String str) {
        // The string is padded with spaces on both sides so only whole names match.
        // "GL_OES_framebuffer_object" will not match inside a longer name such as
        // "GL_OES_framebuffer_object_x".
        return (" " + gl.glGetString(GL10.GL_EXTENSIONS) + " ").indexOf(" " + str + " ") >= 0;
    }

    public void setListener(SurfaceCreatedListener surfaceCreatedListener) {
        this.callback = surfaceCreatedListener;
    }

    public void showSticker(String category, int path, float filterIndex, float angle) {
        this.stickerIndex = path;
        faceTracker.setEffectParam(category, path);
    }

    public void changeSticker(String category, int path, float filterIndex, float headRotation) {
        this.stickerIndex = path;
        faceTracker.setEffectFlag(category, path);
    }

    public int getOutputTexture() {
        return outputTexture;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig eGLConfig) {
        this.gl = gl;
        faceTracker.onSurfaceCreated(gl, eGLConfig);
        hasFramebufferObject = hasGlExtension(gl);
        // setListener must be called before the surface is created, because callback is not
        // null-checked here.
        callback.onSurfaceCreated();
        filter = new GlFilter();
        watermarkTexture = GlHelper.loadBitmapTextureRecycled(gl, BitmapFactory.decodeResource(BMojiApp.getInstance().getResources(), R.drawable.ic_watermask));
    }

    public void onSurfaceChanged(GL10 gl, int i, int i2) {
        viewWidth = i;
        viewHeight = i2;
        faceTracker.onSurfaceChanged(gl, i, i2);
        // Without framebuffer support no offscreen texture is made, and frames are drawn straight
        // to the current target.
        if (hasFramebufferObject) {
            offscreenBuffer.init(gl, i, i2, 0);
        }
    }

    public void onDrawFrame(GL10 gl) {
        if (gl != null) {
            faceTracker.setTrackingMode(sticker != null);
            if (sticker != null) {
                sticker.drawFrame(gl, watermarkTexture);
            }
            // releaseTexture sets the id to -1, so the buffer is rebuilt here at the last known
            // view size on the next frame.
            if (hasFramebufferObject && offscreenBuffer.getTextureId() == -1) {
                offscreenBuffer.init(gl, viewWidth, viewHeight, 0);
            }

            try {
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                gl.glClearColor(0.95f, 0.95f, 0.95f, 1.0f);
                if (hasFramebufferObject) {
                    // This binds the offscreen framebuffer, so the face tracker below draws into
                    // its texture.
                    offscreenBuffer.bindFramebuffer(gl);
                    gl.glClearColor(0.95f, 0.95f, 0.95f, 1.0f);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                    faceTracker.onDrawFrame(gl);
                    // Switches back to the target framebuffer passed to init, which is 0 here,
                    // before the texture is drawn through the filter.
                    offscreenBuffer.unbindFramebuffer(gl);
                    gl.glViewport(0, 0, viewWidth, viewHeight);
                    outputTexture = offscreenBuffer.getTextureId();
                    gl.glMatrixMode(GL10.GL_PROJECTION);
                    // The projection matrix is pushed and popped so the identity loaded for the
                    // filter does not carry into later frames.
                    gl.glPushMatrix();
                    gl.glLoadIdentity();
                    filter.draw(gl, outputTexture);
                    gl.glPopMatrix();
                } else {
                    faceTracker.onDrawFrame(gl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Encoding sits outside the try, so it still runs when drawing threw. It needs both
            // offscreen support and a sticker.
            if (hasFramebufferObject && sticker != null) {
                GlRenderFlags.encoderActive = true;
                sticker.encodeFrame();
            }
        }
    }

    public void resume() {
        this.faceTracker.resume();
    }

    public void pause() {
        if (this.hasFramebufferObject) {
            this.offscreenBuffer.releaseTexture(this.gl);
        }
        this.faceTracker.pause();
    }

    public void destroy() {
        this.faceTracker.release();
        GlHelper.deleteTexture(this.gl, this.watermarkTexture);
    }

    public boolean hasSticker() {
        return sticker != null;
    }

    public FaceProcessor getFaceInfo() {
        return this.faceTracker.getFaceProcessor();
    }

    public CameraDisplay getCameraDisplay() {
        return this.faceTracker.getDisplay();
    }

    public CameraProxy getCameraProxy() {
        // Unlike getCameraDisplay, this returns null for a missing tracker or display.
        if (this.faceTracker == null || this.faceTracker.getDisplay() == null) {
            return null;
        }
        return this.faceTracker.getDisplay().camera;
    }


    public interface SurfaceCreatedListener {
        void onSurfaceCreated();
    }

}
