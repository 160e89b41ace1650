/*
 * Draws the camera's external OES texture as a quad, using fixed vertex positions from GlGeometry
 * and texture coordinates that depend on the camera's rotation and facing. Drawing happens only
 * after setViewSize has recorded a new size, which sets the dirty flag. reset clears that flag and
 * the size, so the next setViewSize enables drawing again.
 */
package com.rennemex.bmoji.display;

import android.opengl.GLES11Ext;

import com.rennemex.bmoji.glutils.GlGeometry;
import com.rennemex.bmoji.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

// 此类用于绘制摄像头纹理。
// 它通过GL10接口与OpenGL ES交互，管理与摄像头纹理相关的顶点和纹理坐标缓冲区。
public class CameraRender {

    private static final String TAG = "GL10CameraRender";
    // 视图尺寸，用于判断是否需要重绘。
    private int viewWidth;
    private int viewHeight;
    private boolean dirty; // 重绘标志
    private FloatBuffer vertexBuffer; // 顶点缓冲区，persists整个生命周期。
    private FloatBuffer texCoordBuffer; // 纹理坐标缓冲区，可能会更新多次。

    public CameraRender() {
        // 初始化顶点缓冲区
        // 创建一个新的FloatBuffer，分配足够的内存来存储顶点数据
        vertexBuffer = ByteBuffer.allocateDirect(GlGeometry.VERTICES.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // 将顶点数据放入顶点缓冲区
        vertexBuffer.put(GlGeometry.VERTICES).position(0);
    }

    /**
     * 设置视图尺寸，尺寸变化时标记为需要重绘
     * @param width 视图宽度
     * @param height 视图高度
     */
    public void setViewSize(int width, int height) {
        // Only a changed size sets dirty; after reset, even the same size counts as a change,
        // because reset sets both values to zero.
        if (viewWidth != width || viewHeight != height) {
            viewWidth = width;
            viewHeight = height;
            dirty = true; // 如果尺寸发生变化，标记为需要重绘
        }
    }

    /**
     * 更新纹理坐标
     * @param rotation 相机旋转角度
     * @param flip 是否需要翻转
     */
    public void updateTexCoords(int rotation, boolean flip) {
        // 获取纹理坐标数组
        float[] texturePos = GlGeometry.getTextureCoords(rotation, true, flip);
        // 输出纹理坐标数组
        Logger.debug(TAG, "==========rotation: " + rotation + " flipVertical: " + flip + " texturePos: " + Arrays.toString(texturePos));
        // 如果纹理坐标缓冲区为空，则创建它
        if (texCoordBuffer == null) {
            // Allocated once; later calls reuse the same buffer and overwrite its contents.
            texCoordBuffer = ByteBuffer.allocateDirect(texturePos.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        // 清空缓冲区
        texCoordBuffer.clear();
        // 将纹理坐标数据放入纹理坐标缓冲区
        texCoordBuffer.put(texturePos).position(0);
    }

    public void draw(GL10 gl, int camTexture) {
        if (dirty) {
            // 重置顶点和纹理坐标缓冲区的位置
            vertexBuffer.position(0);
            // Both buffers are rewound because GL reads them from their current position.
            texCoordBuffer.position(0);
            // 绘制纹理
            GlHelper.drawTexture(gl, texCoordBuffer, vertexBuffer, camTexture,
                    GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }
    }

    // 重置
    public final void reset() {
        dirty = false;
        viewHeight = 0;
        viewWidth = 0;
    }
}
