/*
 * Draws a Bitmap over the whole viewport. Each draw deletes the previous texture, uploads the
 * bitmap into a new 2D texture, and draws it as a fan over four corner vertices. The texture
 * coordinates flip t against y, so the bitmap's first row appears at the top of the viewport.
 */
package com.rennemex.bmoji.display;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TextureDrawer {

    // 顶点坐标
    private static final float vertexCoords[] = {
            1f, -1f,
            -1f, -1f,
            -1f, 1f,
            1f, 1f
    };

    // 纹理坐标
    private static final float texCoords[] = {
            1f, 1f,
            0f, 1f,
            0f, 0f,
            1f, 0f
    };

    private FloatBuffer vertexBuffer; // 顶点数据缓冲区
    private FloatBuffer texCoordBuffer; // 纹理坐标缓冲区
    /**
     * Texture from the last draw, kept until the next draw or release deletes it; -1 before the
     * first draw.
     */
    private int texture = -1;
    private boolean initialized = false;

    public TextureDrawer() {
        // 初始化顶点数据
        ByteBuffer vertex = ByteBuffer.allocateDirect(vertexCoords.length * 4);
        vertex.order(ByteOrder.nativeOrder());
        vertexBuffer = vertex.asFloatBuffer();
        vertexBuffer.put(vertexCoords);
        vertexBuffer.position(0);
        // 初始化纹理坐标数据
        ByteBuffer texCoord = ByteBuffer.allocateDirect(texCoords.length * 4);
        texCoord.order(ByteOrder.nativeOrder());
        texCoordBuffer = texCoord.asFloatBuffer();
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);
        initialized = true;
    }

    /**
     * The bitmap is not recycled here; it stays owned by the caller.
     */
    public void draw(GL10 gl, Bitmap bitmap) {
        if (initialized) {
            // 删除之前的纹理
            GlHelper.deleteTexture(gl, texture);
            gl.glActiveTexture(GL10.GL_TEXTURE0);
            // 加载新的纹理
            texture = GlHelper.loadBitmapTexture(gl, bitmap, false);
            // 调用OpenGL ES接口绘制纹理
            GlHelper.drawTextureMode(gl, texCoordBuffer, vertexBuffer, texture, GL10.GL_TEXTURE_2D, GL10.GL_TRIANGLE_FAN);
        }
    }

    /**
     * Deletes only the last uploaded texture; the buffers stay usable for later draws.
     */
    public void release(GL10 gl) {
        // 删除纹理
        GlHelper.deleteTexture(gl, texture);
    }
}
