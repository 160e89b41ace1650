package com.rennemex.bmimage.live2d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rennemex.bmoji.BMojiApp;
import com.sensetime.stmobile.model.STMobile106;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import jp.live2d.gl.GLModel;

/**
 * Holds the face-driven model: loads it from a model.json ("model": the model file, "textures":
 * its images, beside it in a folder or in the assets), turns it with the tracked face and draws it
 * through the model runtime.
 */
public class Live2DManager {
    public static final String PARAM_ANGLE_X = "PARAM_ANGLE_X";
    public static final String PARAM_ANGLE_Y = "PARAM_ANGLE_Y";
    public static final String PARAM_ANGLE_Z = "PARAM_ANGLE_Z";

    /**
     * A single instance, created lazily by the synchronized getInstance, holds the one loaded
     * model.
     */
    private static Live2DManager instance;
    private GLModel model;
    private GL10 modelGl;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * These are volatile so that angles written by updateFace on one thread are seen by a draw on
     * another.
     */
    private volatile float yaw, pitch, roll;

    public static synchronized Live2DManager getInstance() {
        if (instance == null) {
            instance = new Live2DManager();
        }
        return instance;
    }

    /**
     * Loads the model of the model.json at path (a file path, or else an asset path) on the GL
     * thread of gl; index is the model slot (one model is kept).
     */
    public void loadModel(GL10 gl, String path, int index) throws Exception {
        // The previous model's textures are deleted first. If this load then throws, no model is
        // kept and draws do nothing.
        release();
        // Files are looked up beside model.json. For example, "a/b/model.json" gives "a/b". A path
        // without '/' gives an empty dir.
        String dir = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
        JSONObject json = new JSONObject(new String(read(path), "UTF-8"));
        GLModel loaded = GLModel.load(read(dir + "/" + json.getString("model")));
        JSONArray textures = json.optJSONArray("textures");
        for (int i = 0; textures != null && i < textures.length(); i++) {
            byte[] data = read(dir + "/" + textures.getString(i));
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // The canvas size is taken from each texture in turn, so it ends up as the size of the
            // last one.
            canvasWidth = bitmap.getWidth();
            canvasHeight = bitmap.getHeight();
            int[] ids = new int[1];
            gl.glGenTextures(1, ids, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            // The bitmap can be recycled here because texImage2D has already copied its pixels
            // into the texture.
            bitmap.recycle();
            // Texture i fills slot i of the model, in the order the json lists them.
            loaded.setTexture(i, ids[0]);
        }
        loaded.setGL(gl);
        // The model is kept only after all of its textures have loaded. The GL is kept so release
        // can delete them later.
        model = loaded;
        modelGl = gl;
    }

    /**
     * An absolute path is read from the file system. Anything else is read from the app's assets.
     * The stream is always closed.
     */
    private static byte[] read(String path) throws IOException {
        File file = new File(path);
        InputStream in = file.isAbsolute() ? new FileInputStream(file)
                : BMojiApp.getInstance().getAssets().open(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Only stores the angles. They take effect at the next drawWithFace.
     */
    public void updateFace(STMobile106 face) {
        yaw = face.getYaw();
        pitch = face.getPitch();
        roll = face.getRoll();
    }

    public void drawWithFace(GL10 gl) {
        draw(gl, yaw, pitch, roll);
    }

    /**
     * All three angles are 0, so the model faces straight ahead.
     */
    public void drawWithDefaults(GL10 gl) {
        draw(gl, 0, 0, 0);
    }

    /**
     * Without a model this draws nothing. Yaw, pitch and roll drive the X, Y and Z angle
     * parameters, and they are set before update so this frame uses them.
     */
    private void draw(GL10 gl, float yaw, float pitch, float roll) {
        if (model == null) {
            return;
        }
        model.setGL(gl);
        model.setParamFloat(PARAM_ANGLE_X, yaw);
        model.setParamFloat(PARAM_ANGLE_Y, pitch);
        model.setParamFloat(PARAM_ANGLE_Z, roll);
        model.update();
        model.drawModel();
    }

    /**
     * This is 0 until a model with textures is loaded, and it keeps its value after release.
     */
    public int getCanvasWidth() {
        return canvasWidth;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    /** Frees the model's textures. */
    public void release() {
        if (model != null) {
            // The GL from load time is restored before the textures are deleted, because draw may
            // have set another one. A second call does nothing.
            model.setGL(modelGl);
            model.deleteTextures();
            model = null;
        }
    }

    public boolean hasModel() {
        return model != null;
    }
}
