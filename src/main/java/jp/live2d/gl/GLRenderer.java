/*
 * Draws textured triangle meshes with OpenGL ES 1.x fixed-function calls. setGL must supply the
 * GL10 before drawMesh or deleteTextures, and setTextureId maps model texture numbers to GL
 * texture names. Each drawMesh sets culling, blending and color from the renderer's settings,
 * copies the uv, vertex and index arrays into buffers that grow on demand, and issues
 * glDrawElements. The buffers are static, so all instances share them and each constructor
 * replaces them.
 */
package jp.live2d.gl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.live2d.render.RendererBase;

public class GLRenderer extends RendererBase {

	/**
	 * Indexed by model texture number; 0 marks an unset slot, which deleteTextures skips.
	 */
	private int textureIds[] = new int[32];
	GL10 gl;

	static FloatBuffer uvBuffer;
	static FloatBuffer vertexBuffer;
	static ShortBuffer indexBuffer;

	public GLRenderer() {
		int fbufInitCount = 256;
		uvBuffer = allocFloatBuffer(fbufInitCount);
		vertexBuffer = allocFloatBuffer(fbufInitCount);

		int cache = 256;
		indexBuffer = allocShortBuffer(cache);
	}

	/**
	 * Reuses the buffer when it is large enough, otherwise allocates twice the data length, e.g.
	 * 300 floats into a 256-float buffer yields a 600-float buffer; callers must keep the returned
	 * buffer. Position is reset to 0 so GL reads from the start.
	 */
	private static FloatBuffer fillFloatBuffer(FloatBuffer fb, float[] data) {
		if (fb != null && fb.capacity() >= data.length) {
			((Buffer) fb).clear();
			fb.put(data);
			((Buffer) fb).position(0);
		} else {
			// 小さすぎ場合は作成して、再度詰める
			fb = allocFloatBuffer(data.length * 2);
			fb.put(data);
			((Buffer) fb).position(0);
		}
		return fb;
	}

	private static ShortBuffer fillShortBuffer(ShortBuffer fb, short[] data) {
		if (fb != null && fb.capacity() >= data.length) {
			((Buffer) fb).clear();
			fb.put(data);
			((Buffer) fb).position(0);
		} else {
			// 小さすぎ場合は作成して、再度詰める
			fb = allocShortBuffer(data.length * 2);
			fb.put(data);
			((Buffer) fb).position(0);
		}
		return fb;
	}

	private static FloatBuffer allocFloatBuffer(int i) {
		ByteBuffer bb;
		// Direct buffer in native byte order, 4 bytes per float.
		bb = ByteBuffer.allocateDirect(i * 4);
		bb.order(ByteOrder.nativeOrder());
		return bb.asFloatBuffer();
	}

	private static ShortBuffer allocShortBuffer(int i) {
		// Unlike the float buffers, this one is a heap buffer.
		return ShortBuffer.allocate(i);
	}

	// サブクラスで必要な処理
	@Override
	public void setupDraw() {
		// Clockwise winding counts as front-facing, which decides what culling removes.
		gl.glFrontFace(GL10.GL_CW);
	}

	public void setTextureId(int id, int textureId) {
		int i = textureIds.length;

		// 縮める事はないだろう
		if (i < id + 1) {
			// Grows to the larger of double the length or id + 11, e.g. length 32 and id 100 gives
			// 111.
			int t[] = new int[Math.max(i * 2, id + 1 + 10)];
			System.arraycopy(textureIds, 0, t, 0, textureIds.length);
			textureIds = t;
		}

		textureIds[id] = textureId;

		initTextureColor(id);
	}

	@Override
	public void drawMesh(int t, int indexCount, short index[], float vertex[],
			float uv[], float opacity, int colorBlend) {
		// Near-transparent meshes (opacity below 0.01) are skipped entirely.
		if (opacity < 0.01) {
			return;
		}

		GL10 gl = this.gl;
		if (gl == null) {
			throw new RuntimeException("描画の前にmodel.setGL( gl )を呼ぶ必要があります");
		}
		// オプションからカリングを行う。
		if (culling) {
			gl.glEnable(GL10.GL_CULL_FACE);
		} else {
			gl.glDisable(GL10.GL_CULL_FACE);
		}

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);

		int blendS, blendD;
		// Mode 1 adds source onto the destination, mode 2 multiplies the destination by the source
		// color, and anything else is normal alpha blending, with GL_ONE as source factor for
		// premultiplied textures.
		switch (colorBlend) {
		case 1:
			blendS = GL10.GL_SRC_ALPHA;
			blendD = GL10.GL_ONE;
			break;
		case 2:
			blendS = GL10.GL_ZERO;
			blendD = GL10.GL_SRC_COLOR;
			break;
		default:
			blendS = premultipliedAlpha ? GL10.GL_ONE : GL10.GL_SRC_ALPHA;
			blendD = GL10.GL_ONE_MINUS_SRC_ALPHA;
			break;
		}

		gl.glBlendFunc(blendS, blendD);

		int a = (int) (255 * opacity * alpha);
		float r = ((TextureColor) textureColors.get(t)).r;
		float g = ((TextureColor) textureColors.get(t)).g;
		float b = ((TextureColor) textureColors.get(t)).b;

		// With premultiplied alpha the color channels are scaled by opacity as well, since the
		// texture's color is already multiplied by its alpha.
		if (premultipliedAlpha) {
			gl.glColor4f(r * (red * opacity), g * (green * opacity), b
					* (blue * opacity), alpha * opacity);
		} else {
			gl.glColor4f(r * red, g * green, b * blue, alpha * opacity);
		}

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[t]);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		uvBuffer = fillFloatBuffer(uvBuffer, uv);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvBuffer);

		vertexBuffer = fillFloatBuffer(vertexBuffer, vertex);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);

		indexBuffer = fillShortBuffer(indexBuffer, index);
		// Only the first indexCount indices are drawn, as triangles.
		gl.glDrawElements(GL10.GL_TRIANGLES, indexCount,
				GL10.GL_UNSIGNED_SHORT, indexBuffer);
	}

	public void setGL(GL10 gl) {
		this.gl = gl;
	}

	public void deleteTextures() {
		for (int i = 0; i < textureIds.length; i++) {
			if (textureIds[i] != 0) {
				// The offset i deletes just this one name; zeroing it lets repeated calls skip it.
				gl.glDeleteTextures(1, textureIds, i);
				textureIds[i] = 0;
			}
		}
	}
}
