package com.rennemex.bmoji.activity.gif;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.rennemex.bmoji.facetrack.ComponentInitializer;
import com.rennemex.bmoji.facetrack.FaceDetectTask;
import com.sensetime.stmobile.STFaceDetectionNative;
import com.sensetime.stmobile.STFaceTrackingNative;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Shared steps of the editor tests: a photo with a face, the face SDK in the state its licensed
 * start leaves (set here, by the test, since no licence is shipped), detection run on the photo,
 * waiting, and screenshots.
 */
class EditorTestSupport {

    static String writePhoto(Context context) throws Exception {
        Bitmap photo = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(60, 90, 160));
        Paint skin = new Paint(Paint.ANTI_ALIAS_FLAG);
        skin.setColor(Color.rgb(235, 190, 150));
        new Canvas(photo).drawOval(140, 100, 340, 380, skin);
        File file = new File(context.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /** The face SDK as its licensed start leaves it, then the app's own detection on the photo. */
    static void detectFaceBehindLicence(Context context, String photoPath) throws Exception {
        ComponentInitializer initializer = ComponentInitializer.getInstance();
        STFaceDetectionNative detection = new STFaceDetectionNative();
        detection.createInstanceFromAssetFile(0, "face_detect_2.0.0.model", context.getAssets());
        STFaceTrackingNative tracking = new STFaceTrackingNative();
        tracking.createInstanceFromAssetFile(48, "face_track_3.3.0.model", context.getAssets());
        set(initializer, "detectionEngine", detection);
        set(initializer, "trackingEngine", tracking);
        set(initializer, "initialized", true);
        final FaceDetectTask task = new FaceDetectTask(null, photoPath);
        task.execute(initializer);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return task.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        assertTrue(initializer.getFacePoints() != null);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static EmojiActivity openEditor(Context context, String photoPath) {
        Intent intent = new Intent(context, EmojiActivity.class);
        intent.putExtra("extra_key_image_path", photoPath);
        intent.putExtra("caller", "camera");
        EmojiActivity activity = Robolectric.buildActivity(EmojiActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The soft keyboard closing: the window is laid out again at its full height. */
    static void keyboardClosed(Activity activity) {
        activity.getWindow().getDecorView().requestLayout();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }

    /** The first frame of a GIF, decoded by ffmpeg into target/screenshots. */
    static Bitmap firstFrame(File gif, String name) throws Exception {
        File png = new File("target/screenshots", name + ".png");
        png.getParentFile().mkdirs();
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", gif.getPath(), "-frames:v", "1", png.getPath())
                .inheritIO().start().waitFor();
        return BitmapFactory.decodeFile(png.getPath());
    }

    /** The activity's window drawn into a PNG under target/. */
    static Bitmap screenshot(Activity activity, String name) throws Exception {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    static Bitmap screenshot(Dialog dialog, String name) throws Exception {
        return screenshot(dialog.getWindow().getDecorView(), name);
    }

    static Bitmap screenshot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }
}
