package com.google.android.cameraview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.a.a;

/**
 * Plain stand-in of the camera view (a device) with a front and a back camera. Its preview and
 * its pictures are the JPEG file that the system property "cameraview.picture" names, so a run
 * gives it its own photo; with none set, takePicture() delivers nothing.
 */
public class CameraView extends FrameLayout {
    public static final String PICTURE_PROPERTY = "cameraview.picture";

    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    private final List<Callback> callbacks = new ArrayList<>();
    private final ImageView preview;
    private a cameraListener;
    private int facing = 1;
    private int flash;
    private boolean beautyFilter;
    private boolean opened;
    private boolean starting;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public boolean hasFrontFacingCamera() {
        return true;
    }

    /** 0 back, 1 front; an open camera is closed and the other one opened. */
    public void setFacing(int facing) {
        if (this.facing == facing) {
            return;
        }
        this.facing = facing;
        if (opened || starting) {
            stop();
            start();
        }
    }

    public int getFacing() {
        return facing;
    }

    /** 0 off, 1 on, 2 torch, 3 auto. */
    public void setFlash(int flash) {
        // The mode is only kept and never changes the picture.
        this.flash = flash;
    }

    /** The preview has no filter to show; the flag is kept. */
    public void setBeautyFilter(boolean enabled) {
        beautyFilter = enabled;
    }

    /** Called with a() once a camera has opened. */
    public void setCameraListener(a listener) {
        cameraListener = listener;
    }

    public boolean isCameraOpened() {
        return opened;
    }

    /** Opens the camera on the next turn of the main loop, as a device answers later. */
    public void start() {
        if (opened || starting) {
            return;
        }
        starting = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (!starting) {
                    return;
                }
                starting = false;
                opened = true;
                File file = pictureFile();
                preview.setImageBitmap(file == null ? null : BitmapFactory.decodeFile(file.getPath()));
                preview.setScaleX(facing == 1 ? -1 : 1);
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onCameraOpened(CameraView.this);
                }
                if (cameraListener != null) {
                    cameraListener.a();
                }
            }
        });
    }

    public void stop() {
        starting = false;
        if (!opened) {
            return;
        }
        opened = false;
        preview.setImageBitmap(null);
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraClosed(this);
        }
    }

    /** Delivers the picture file's bytes to the callbacks on the next turn of the main loop. */
    public void takePicture() {
        final File file = pictureFile();
        // A closed camera only logs here, unlike the library's Camera1, which throws
        // IllegalStateException.
        if (!opened || file == null) {
            Log.w("CameraView", "no picture: camera closed or " + PICTURE_PROPERTY + " unset");
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                try {
                    data = Files.readAllBytes(file.toPath());
                } catch (IOException e) {
                    Log.w("CameraView", "cannot read " + file, e);
                    return;
                }
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onPictureTaken(CameraView.this, data);
                }
            }
        });
    }

    private static File pictureFile() {
        String path = System.getProperty(PICTURE_PROPERTY);
        return path == null || !new File(path).isFile() ? null : new File(path);
    }
}
