package com.rennemex.bmoji.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.rennemex.bmoji.glutils.GlFilter;

import javax.microedition.khronos.opengles.GL10;

/**
 * Encodes the rendered scene as H.264. On the GL thread it makes an EGL context that shares the
 * renderer's textures and draws the scene texture with the watermark into the codec's input
 * surface, one frame per rendered frame.
 */
public class VideoEncoder extends Encoder {
    /**
     * EGL_RECORDABLE_ANDROID attribute; the config must be recordable to draw into a codec input
     * surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final int width;
    private final int height;
    private final int fps;
    private Surface inputSurface;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int texture = -1;
    private GlFilter filter;
    private volatile boolean started;
    private long startNs = -1;

    public VideoEncoder(Muxer muxer, Encoder.EncoderListener listener, int width, int height, int fps) {
        super(muxer, listener);
        // H.264 encoders take even sizes only.
        this.width = width & ~1;
        this.height = height & ~1;
        this.fps = fps;
    }

    @Override
    void prepare() throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Example: 720 x 1280 gives 3,686,400 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 4 * width * height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // One key frame per second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be made after configure and before start.
        inputSurface = codec.createInputSurface();
        codec.start();
    }

    /**
     * Runs on the GL thread: makes the encoder's EGL context, sharing sharedContext, and its
     * window surface on the codec input; texture is the scene texture to record.
     */
    public void attachToContext(EGLContext sharedContext, int texture) {
        this.texture = texture;
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES_BIT,
                EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0);
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL14.EGL_NONE};
        // Sharing the renderer's context makes the scene texture id valid in this context too.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext, contextAttributes, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface,
                new int[]{EGL14.EGL_NONE}, 0);
        // Made here so it is created on the GL thread with this encoder's context.
        filter = new GlFilter();
    }

    /**
     * Runs on the GL thread: draws the last rendered scene with the watermark into the codec
     * input and hands it on. A null gl ends the frames and frees the EGL objects.
     */
    public void drawFrame(GL10 gl, int watermarkTexture) {
        if (gl == null) {
            detach();
            return;
        }
        // Frames before start, after stop or before attachToContext are skipped.
        if (!started || eglSurface == EGL14.EGL_NO_SURFACE || texture == -1) {
            return;
        }
        // The view's EGL state is saved and put back at the end so its own rendering goes on.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLContext context = EGL14.eglGetCurrentContext();
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        gl.glViewport(0, 0, width, height);
        gl.glClearColor(0f, 0f, 0f, 1f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        filter.draw(gl, texture);
        if (watermarkTexture != -1) {
            int size = width / 4;
            // GL counts y from the bottom: example width 720 gives a 180 x 90 watermark at x 518,
            // y 22, at the bottom right.
            gl.glViewport(width - size - size / 8, size / 8, size, size / 2);
            filter.draw(gl, watermarkTexture);
        }
        long now = System.nanoTime();
        // The first recorded frame has time 0; later ones are nanoseconds since then.
        if (startNs < 0) {
            startNs = now;
        }
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, now - startNs);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        if (display != null && context != null) {
            EGL14.eglMakeCurrent(display, draw, read, context);
        }
    }

    /** Runs on the GL thread after each rendered frame: moves the encoded output on. */
    public void encodeFrame() {
        if (started) {
            drain(false);
        }
    }

    private void detach() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    @Override
    void start() {
        started = true;
    }

    @Override
    void stop() {
        if (started) {
            started = false;
            // With surface input the end of stream has to be signalled to the codec rather than
            // queued as a buffer.
            codec.signalEndOfInputStream();
        }
    }

    @Override
    void release() {
        super.release();
        if (inputSurface != null) {
            // Freed after the codec, which draws from it until it is released.
            inputSurface.release();
            inputSurface = null;
        }
    }
}
