/*
 * Static helpers for the fixed-function GL10 pipeline: they upload a Bitmap or an empty RGBA image
 * into a new 2D texture, draw a textured four-vertex shape with blending, and delete textures. -1
 * serves as the no-texture id: the loaders return it when they cannot create a texture, and
 * deleteTexture ignores it.
 */
package com.rennemex.bmoji.display;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GlHelper {

    /**
     * 加载位图纹理，recycle为true时回收位图
     */
    public static int loadBitmapTexture(GL10 gl, Bitmap bmp, boolean recycle) {
        int textureId;
        // Returns -1 without any GL call when the bitmap is missing or recycled, or when there is
        // no GL interface.
        if (bmp != null && !bmp.isRecycled() && gl != null) {
            // 创建纹理
            final int[] texIds = new int[1];
            gl.glGenTextures(1, texIds, 0);
            textureId = texIds[0];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            // If the upload fails, the error is printed, but the id is still returned with its
            // parameters set.
            try {
                // 将纹理数据传输到之前配置的纹理
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // 指定缩小过滤为最近点采样
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            // 指定放大过滤为线性插值
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            // 指定S纹理坐标的平铺模式
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            // 指定T纹理坐标的平铺模式
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

            // The bitmap is recycled only after the upload, because texImage2D reads its pixels.
            if (recycle) {
                bmp.recycle();
            }
        } else {
            textureId = -1;
        }

        return textureId;
    }

    /**
     * 加载位图纹理，且回收位图
     */
    public static int loadBitmapTextureRecycled(GL10 gl, Bitmap bmp) {
        return loadBitmapTexture(gl, bmp, true);
    }

    /**
     * 创建一个空的纹理
     */
    public static int createEmptyTexture(GL10 gl, int width, int height) {
        if (gl == null) {
            return -1;
        }
        // 创建纹理

        final int[] texIds = new int[1];
        gl.glGenTextures(1, texIds, 0);
        int texId = texIds[0];
        // Storage is allocated with null data, so the contents are undefined until something is
        // rendered or uploaded into it.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
        // 指定纹理的格式
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
        // 指定缩小过滤为最近点采样
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        // 指定放大过滤为线性插值
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // 指定S纹理坐标的平铺模式
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        // 指定T纹理坐标的平铺模式
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        return texId;
    }

    /**
     * 绘制纹理
     */
    public static void drawTexture(GL10 gl, FloatBuffer texBuffer, FloatBuffer vertexBuffer,
                                   int texture, int target) {
        // Draws with GL_TRIANGLE_STRIP; the buffers must hold their four vertices in strip order.
        drawTextureMode(gl, texBuffer, vertexBuffer, texture, target, GL10.GL_TRIANGLE_STRIP);
    }

    /**
     * 使用渲染模式（#mode）绘制纹理
     */
    public static void drawTextureMode(GL10 gl, FloatBuffer texBuffer, FloatBuffer vertexBuffer,
                                       int texture, int target, int mode) {
        // Blending with ONE and ONE_MINUS_SRC_ALPHA expects colours already multiplied by alpha;
        // the client arrays and target are disabled again after the draw, but blending stays
        // enabled.
        if (gl != null) {
            try {
                // 启用混合
                gl.glEnable(GL10.GL_BLEND);
                // 指定混合函数
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

                // 开启target的纹理
                gl.glEnable(target);
                // 启用纹理坐标数组
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                // 启用顶点坐标数组
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

                // 设置纹理坐标数组的指针
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);

                // 设置顶点坐标数组的指针
                gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);

                // 激活纹理并绑定到纹理对象
                gl.glActiveTexture(GL10.GL_TEXTURE0);
                gl.glBindTexture(target, texture);

                // 使用渲染模式绘制纹理
                gl.glDrawArrays(mode, 0, 4);

                // 禁用纹理坐标数组
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                // 禁用顶点坐标数组
                gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

                // 关闭target的纹理
                gl.glDisable(target);

                // 解绑纹理
                gl.glActiveTexture(GL10.GL_TEXTURE0);
                // Unbinding leaves texture unit 0 clear for the next caller.
                gl.glBindTexture(target, 0);
            } catch (Exception ex) {
                // Exceptions, such as those thrown by a view with GL error checking on, are
                // printed, and the remaining steps of this draw are skipped.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Ignores -1 and a null GL interface, so it can be called before any texture has been made.
     */
    public static void deleteTexture(GL10 gl, int texture) {
        if (gl != null && texture != -1) {
            gl.glDeleteTextures(1, new int[] {
                    texture
            }, 0);
        }
    }
}
