package com.rennemex.bmimage.gpuimage.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.rennemex.bmimage.util.Logger;

/**
 * Texture upload and shader program helpers for the filters.
 */
public class GlUtils {

    /**
     * Uploads the bitmap into the texture oldId, or into a new texture when oldId is -1, and returns
     * the texture id.
     */
    public static int loadBitmapTexture(Bitmap bitmap, int oldId, boolean recycle) {
        int[] textures = new int[1];
        // -1 asks for a new texture. All calls here need a current GL context.
        if (oldId == -1) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            // Filtering and wrapping are set only when the texture is created; a reused texture
            // keeps them.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, oldId);
            // A full texImage2D, not a sub-image update, so a bitmap of another size also fits.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            textures[0] = oldId;
        }
        if (recycle) {
            // Recycled only after the upload, which copies the pixels into GL.
            bitmap.recycle();
        }
        return textures[0];
    }

    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged. The program id is still returned, and the error shows only
        // in the log.
        if (status[0] == 0) {
            Logger.logError("link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // Deleting after linking only flags the shaders; they are freed with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A compile failure is only logged; the shader is still returned and attached, so the link
        // then fails.
        if (status[0] == 0) {
            Logger.logError("compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
