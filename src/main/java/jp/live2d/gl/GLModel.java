package jp.live2d.gl;

import java.io.ByteArrayInputStream;

import javax.microedition.khronos.opengles.GL10;

import jp.live2d.ALive2DModel;
import jp.live2d.error.Live2DException;
import jp.live2d.util.Log2;

public class GLModel extends ALive2DModel {

	// 描画
	GLRenderer renderer;

	GLModel() {
		renderer = new GLRenderer();
	}

	/**
	 * The renderer is created by the constructor before loadModel fills the model, so setTexture
	 * and setGL can be called right after load.
	 */
	public static GLModel load(byte[] bytes) throws Live2DException {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		GLModel model = new GLModel();
		loadModel(model, bis);
		return model;
	}

	/**
	 * Passes the texture number and its GL texture id to setTextureId; logs but still throws when
	 * renderer is null.
	 */
	public void setTexture(int no, int textureId) {
		if (renderer == null) {
			Log2.print("LIVE2D for QT ERROR / setQtWidget() is not called!!");
		}
		renderer.setTextureId(no, textureId);
	}

	public void setGL(GL10 gl) {
		renderer.setGL(gl);
	}

	/**
	 * Draws through the renderer, which needs setGL called first.
	 */
	public void drawModel() {
		modelContext.draw(renderer);
	}

	/**
	 * Uses the GL set by setGL, so setGL must be called first.
	 */
	public void deleteTextures() {
		renderer.deleteTextures();
	}

}
