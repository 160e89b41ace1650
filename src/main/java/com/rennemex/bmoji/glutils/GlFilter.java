package com.rennemex.bmoji.glutils;

import com.rennemex.bmoji.display.GlHelper;
import com.rennemex.bmoji.utils.BufferUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a 2D texture over the whole viewport, as it lies in GL (a framebuffer texture shows
 * upright).
 */
public class GlFilter {
    private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;

    public GlFilter() {
        vertexBuffer = BufferUtils.createFloatBuffer(GlGeometry.VERTICES.length);
        vertexBuffer.put(GlGeometry.VERTICES).position(0);
        texCoordBuffer = BufferUtils.createFloatBuffer(TEXTURE_COORDS.length);
        texCoordBuffer.put(TEXTURE_COORDS).position(0);
    }

    public void draw(GL10 gl, int texture) {
        vertexBuffer.position(0);
        texCoordBuffer.position(0);
        GlHelper.drawTexture(gl, texCoordBuffer, vertexBuffer, texture, GL10.GL_TEXTURE_2D);
    }
}
