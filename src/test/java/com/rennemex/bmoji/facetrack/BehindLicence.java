package com.rennemex.bmoji.facetrack;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Looper;

import com.rennemex.bmoji.util.TaskExecutor;
import com.sensetime.stmobile.STFaceDetectionNative;
import com.sensetime.stmobile.STFaceTrackingNative;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.Callable;

/** Test support: a face photo, and the state that the licensed face SDK path leaves. */
public class BehindLicence {

    /** The state the licensed path of ComponentInitializer.init leaves: both engines made. */
    public static void enter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app's own init (which is refused) has finished first
        ThreadPoolExecutor startTasks = (ThreadPoolExecutor) TaskExecutor.getInstance().getCachedExecutor();
        waitFor(() -> startTasks.getActiveCount() == 0);
        STFaceDetectionNative detection = new STFaceDetectionNative();
        detection.createInstanceFromAssetFile(0, "face_detect_2.0.0.model", app.getAssets());
        STFaceTrackingNative tracking = new STFaceTrackingNative();
        tracking.createInstanceFromAssetFile(48, "face_track_3.3.0.model", app.getAssets());
        ComponentInitializer initializer = ComponentInitializer.getInstance();
        set(initializer, "detectionEngine", detection);
        set(initializer, "trackingEngine", tracking);
        set(initializer, "initialized", true);
    }

    /** Drops the singleton, so that the next test's app starts it afresh. */
    public static void reset() throws Exception {
        set(null, "instance", null);
    }

    /** A 400x300 JPEG, blue with a skin-coloured face on its left; optionally EXIF turned 90. */
    public static File facePhoto(File file, boolean rotate90) throws Exception {
        return facePhoto(file, 400, 300, new RectF(60, 80, 180, 200), rotate90);
    }

    /** A JPEG of the given size, blue with a skin-coloured oval face; optionally EXIF turned 90. */
    public static File facePhoto(File file, int width, int height, RectF face, boolean rotate90) throws Exception {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 80, 200));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(224, 172, 140));
        new Canvas(photo).drawOval(face, paint);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        if (rotate90) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
        }
        return file;
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = ComponentInitializer.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
