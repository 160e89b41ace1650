package com.rennemex.bmoji.effect;

import android.graphics.Bitmap;

import com.rennemex.bmoji.display.TextureDrawer;
import com.rennemex.bmoji.resource.BmojiResource;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * One layer of a scene: draws the current frame of its resource, which the loader decodes as the
 * Player moves it on, over the whole view.
 */
public class Sticker {
    private final BmojiResource resource;
    private TextureDrawer drawer;
    private GL10 gl;

    public Sticker(BmojiResource resource) {
        this.resource = resource;
    }

    public BmojiResource getResource() {
        return resource;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Kept so release frees the drawer on the GL it was made with.
        this.gl = gl;
        drawer = new TextureDrawer();
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    public void onDrawFrame(GL10 gl) {
        // Emotion stickers get no surface callbacks: a sticker sets itself up on its first frame
        // with a new GL (the view gives one with each new surface).
        if (gl != this.gl) {
            onSurfaceCreated(gl, null);
        }
        Bitmap bitmap = StickerLoader.getInstance().getBitmap(resource);
        if (drawer != null && bitmap != null) {
            drawer.draw(gl, bitmap);
        }
    }

    public void pause() {
    }

    public void release() {
        if (drawer != null) {
            drawer.release(gl);
            drawer = null;
        }
        // Runs even when no drawer was made, so the loader's cache for this id is always cleared.
        StickerLoader.getInstance().removeCached(resource.getId());
    }
}
