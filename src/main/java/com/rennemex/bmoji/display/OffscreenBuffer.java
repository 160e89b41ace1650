/*
 * Manages one offscreen render target. init creates an empty texture of the view size, attaches it
 * as colour attachment 0 of a new framebuffer, checks that the framebuffer is complete and rebinds
 * the target framebuffer. bindFramebuffer and unbindFramebuffer then switch drawing between the
 * two. init also fills a quad with texture coordinates and indices. releaseTexture sets the
 * texture id back to -1, which callers take as the sign that init must run again.
 */
package com.rennemex.bmoji.display;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import com.rennemex.bmoji.utils.BufferUtils;

public class OffscreenBuffer {

    private int framebufferId;
    private int targetFramebuffer;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;
    private int textureId = -1;

    public OffscreenBuffer() {
    }

    public void unbindFramebuffer(GL10 gl10) {
        ((GL11ExtensionPack) gl10).glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, this.targetFramebuffer);
        checkGlError(gl10);
    }

    /**
     * Binds the offscreen framebuffer made in init. unbindFramebuffer switches back to
     * targetFramebuffer.
     */
    public void bindFramebuffer(GL10 gl10) {
        ((GL11ExtensionPack) gl10).glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, this.framebufferId);
    }

    /**
     * Reads one pending GL error flag and throws a RuntimeException with its hex code. Because
     * unbindFramebuffer calls it, an error left by any earlier call in the offscreen pass surfaces
     * there.
     */
    public static void checkGlError(GL10 gl10) {
        int glError = gl10.glGetError();
        if (glError != GL10.GL_NO_ERROR) {
            throw new RuntimeException("GLError 0x" + Integer.toHexString(glError));
        }
    }

    public void init(GL10 gl10, int widthParam, int heightParam, int targetFramebuffer) {
        this.targetFramebuffer = targetFramebuffer;
        // Only a positive id is deleted, so the initial -1 and an already released texture skip
        // the delete.
        if (this.textureId > 0) {
            releaseTexture(gl10);
        }
        this.textureId = GlHelper.createEmptyTexture(gl10, widthParam, heightParam);
        GL11ExtensionPack gl11ExtensionPack = (GL11ExtensionPack) gl10;
        int[] framebufferIds = new int[1];
        gl11ExtensionPack.glGenFramebuffersOES(1, framebufferIds, 0);
        gl11ExtensionPack.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, framebufferIds[0]);
        gl11ExtensionPack.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
                GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL10.GL_TEXTURE_2D, this.textureId, 0);
        int status = gl11ExtensionPack.glCheckFramebufferStatusOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES);
        // On an incomplete framebuffer this throws before framebufferId is stored, so the previous
        // id stays and the new framebuffer is left bound.
        if (status != GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES) {
            throw new RuntimeException("Framebuffer is not complete: " + Integer.toHexString(status));
        }
        this.framebufferId = framebufferIds[0];
        // Restores the target framebuffer so that setup does not change where later drawing goes.
        gl11ExtensionPack.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, this.targetFramebuffer);
        this.texCoordBuffer = BufferUtils.createFloatBuffer(8);
        // Texture coordinates follow the vertex order: (0,0), (1,0), (0,1), (1,1).
        this.texCoordBuffer.put(0.0f);
        this.texCoordBuffer.put(0.0f);
        this.texCoordBuffer.put(1.0f);
        this.texCoordBuffer.put(0.0f);
        this.texCoordBuffer.put(0.0f);
        this.texCoordBuffer.put(1.0f);
        this.texCoordBuffer.put(1.0f);
        this.texCoordBuffer.put(1.0f);
        ((Buffer) this.texCoordBuffer).position(0);
        this.vertexBuffer = BufferUtils.createFloatBuffer(8);
        this.vertexBuffer.put(-1.0f);
        // The quad spans x from -1 to 1 and y from -h/w to h/w, which keeps the view's aspect. For
        // 1080 by 1920, y runs from about -1.78 to 1.78. A width of 0 gives non-finite values,
        // since float division does not throw.
        this.vertexBuffer.put(((float) (-heightParam)) / ((float) widthParam));
        this.vertexBuffer.put(1.0f);
        this.vertexBuffer.put(((float) (-heightParam)) / ((float) widthParam));
        this.vertexBuffer.put(-1.0f);
        this.vertexBuffer.put(((float) heightParam) / ((float) widthParam));
        this.vertexBuffer.put(1.0f);
        this.vertexBuffer.put(((float) heightParam) / ((float) widthParam));
        ((Buffer) this.vertexBuffer).position(0);
        this.indexBuffer = ShortBuffer.allocate(6);
        // Two triangles, 0-1-2 and 2-1-3, share the edge 1-2 and together cover the quad.
        this.indexBuffer.put((short) 0);
        this.indexBuffer.put((short) 1);
        this.indexBuffer.put((short) 2);
        this.indexBuffer.put((short) 2);
        this.indexBuffer.put((short) 1);
        this.indexBuffer.put((short) 3);
        ((Buffer) this.indexBuffer).position(0);
    }

    public void releaseTexture(GL10 gl10) {
        GlHelper.deleteTexture(gl10, this.textureId);
        this.textureId = -1;
    }

    public int getTextureId() {
        return this.textureId;
    }

}
