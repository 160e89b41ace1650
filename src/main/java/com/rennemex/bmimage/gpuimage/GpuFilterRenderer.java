package com.rennemex.bmimage.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.rennemex.bmimage.gpuimage.gl.GlUtils;
import com.rennemex.bmimage.gpuimage.gl.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Draws an image through a filter into the current GL surface (a GpuFrameBuffer). Calls made from
 * other threads (setFilter, setImageBitmap) are queued and run on the GL thread at the next frame.
 */
public class GpuFilterRenderer {
    /**
     * A full-viewport quad in triangle-strip order: bottom-left, bottom-right, top-left,
     * top-right.
     */
    private static final float[] CUBE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    private ImageFilter filter;
    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    private final FloatBuffer glCubeBuffer;
    private final FloatBuffer glTextureBuffer;
    /**
     * -1 means no image has been uploaded yet. A new texture is then created on the first upload,
     * and drawing skips binding.
     */
    private int glTextureId = -1;
    private int outputWidth;
    private int outputHeight;

    public GpuFilterRenderer(ImageFilter filter) {
        this.filter = filter;
        // 4 bytes per float, so 8 floats take 32 bytes. The buffer is direct and in native order
        // because GL reads it in place.
        glCubeBuffer = ByteBuffer.allocateDirect(CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        glCubeBuffer.put(CUBE).position(0);
        // Same size, 8 coordinates; setRotation fills it.
        glTextureBuffer = ByteBuffer.allocateDirect(CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        setRotation(Rotation.NORMAL, false, false);
    }

    public void onSurfaceCreated() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        if (filter != null) {
            filter.init();
        }
    }

    public void onSurfaceChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        GLES20.glViewport(0, 0, width, height);
        if (filter != null) {
            GLES20.glUseProgram(filter.getProgram());
            filter.onOutputSizeChanged(width, height);
        }
    }

    public void onDrawFrame() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Queued work runs on the GL thread before drawing, so a filter or bitmap set since the
        // last frame is used in this frame.
        synchronized (runOnDraw) {
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
        if (filter != null) {
            filter.onDraw(glTextureId, glCubeBuffer, glTextureBuffer);
        }
    }

    private void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    /**
     * The previous filter is destroyed on the GL thread and the new one set up for the current
     * output size; a null filter draws nothing.
     */
    public void setFilter(final ImageFilter newFilter) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                ImageFilter oldFilter = filter;
                filter = newFilter;
                // Setting the current filter again skips the destroy.
                if (oldFilter != null && oldFilter != newFilter) {
                    oldFilter.destroy();
                }
                if (newFilter != null) {
                    newFilter.init();
                    GLES20.glUseProgram(newFilter.getProgram());
                    // Uses the size from the last onSurfaceChanged, which is 0×0 if that has not
                    // happened yet.
                    newFilter.onOutputSizeChanged(outputWidth, outputHeight);
                }
            }
        });
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] textureCoords = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        synchronized (glTextureBuffer) {
            // clear resets position and limit so all 8 coordinates fit. position(0) then readies
            // the buffer for reading.
            glTextureBuffer.clear();
            glTextureBuffer.put(textureCoords).position(0);
        }
    }

    public void setImageBitmap(final Bitmap bitmap, final boolean recycle) {
        // A null bitmap queues nothing.
        if (bitmap == null) {
            return;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The texture id is reused after the first upload, so each new bitmap replaces the
                // previous one.
                glTextureId = GlUtils.loadBitmapTexture(bitmap, glTextureId, recycle);
            }
        });
    }

    /**
     * Deletes the image texture; the filter is destroyed by its owner.
     */
    public void destroy() {
        synchronized (runOnDraw) {
            // Pending work is dropped: a queued filter or bitmap is never applied, and a bitmap
            // queued with recycle is not recycled.
            runOnDraw.clear();
        }
        // Needs the GL context current, so it must run before the frame buffer is destroyed.
        GLES20.glDeleteTextures(1, new int[]{glTextureId}, 0);
        glTextureId = -1;
    }
}
