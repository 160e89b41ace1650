package com.rennemex.bmimage.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs its filters one after another: each filter but the last draws into its own frame buffer,
 * whose texture is the input of the next; the last one draws to the current target. Every pass
 * uses the caller's quad and texture coordinates, so each frame buffer keeps the orientation of the
 * input texture.
 */
public class ImageFilterGroup extends ImageFilter {
    private final List<ImageFilter> filters;
    private int[] frameBuffers;
    private int[] frameBufferTextures;

    public ImageFilterGroup(List<ImageFilter> filters) {
        super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
        // A null list becomes a new empty one. Otherwise the caller's list is used directly, so
        // addFilter also changes it.
        this.filters = filters == null ? new ArrayList<ImageFilter>() : filters;
    }

    /**
     * Add filters before init. onInit initializes the filters, and frame buffers are sized for
     * them only at the next onOutputSizeChanged.
     */
    public void addFilter(ImageFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    public List<ImageFilter> getFilters() {
        return filters;
    }

    @Override
    public void onInit() {
        super.onInit();
        for (ImageFilter filter : filters) {
            filter.init();
        }
    }

    @Override
    public void onDestroy() {
        // Frame buffers go first, then each child filter's program.
        destroyFrameBuffers();
        for (ImageFilter filter : filters) {
            filter.destroy();
        }
        super.onDestroy();
    }

    private void destroyFrameBuffers() {
        if (frameBufferTextures != null) {
            GLES20.glDeleteTextures(frameBufferTextures.length, frameBufferTextures, 0);
            frameBufferTextures = null;
        }
        if (frameBuffers != null) {
            GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
            frameBuffers = null;
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The old buffers are freed before new ones of the new size are made.
        destroyFrameBuffers();
        for (ImageFilter filter : filters) {
            filter.onOutputSizeChanged(width, height);
        }
        // n filters need n - 1 frame buffers, so 3 filters get 2. With one filter or none there
        // are none.
        int count = filters.size() - 1;
        if (count <= 0) {
            return;
        }
        frameBuffers = new int[count];
        frameBufferTextures = new int[count];
        for (int i = 0; i < count; i++) {
            GLES20.glGenFramebuffers(1, frameBuffers, i);
            GLES20.glGenTextures(1, frameBufferTextures, i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextures[i]);
            // Null data allocates a width×height RGBA texture without uploading pixels.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameBufferTextures[i], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        // Draws only after init and, with more than one filter, after onOutputSizeChanged has made
        // the buffers.
        if (!isInitialized() || (filters.size() > 1 && frameBuffers == null)) {
            return;
        }
        int[] target = new int[1];
        // The caller's frame buffer is remembered so the last filter draws there.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, target, 0);
        int previousTexture = textureId;
        for (int i = 0; i < filters.size(); i++) {
            boolean last = i == filters.size() - 1;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, last ? target[0] : frameBuffers[i]);
            if (!last) {
                // Intermediate buffers are cleared to transparent; the final target is left to the
                // caller.
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            // Each child runs its own queued uniform changes inside its onDraw.
            filters.get(i).onDraw(previousTexture, cubeBuffer, textureBuffer);
            if (!last) {
                // With filters A, B, C: A reads the input and writes buffer 0, B reads buffer 0
                // and writes buffer 1, C reads buffer 1 and writes the target.
                previousTexture = frameBufferTextures[i];
            }
        }
    }
}
