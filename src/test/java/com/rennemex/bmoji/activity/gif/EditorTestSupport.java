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
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.rennemex.bmoji.facetrack.BehindLicence;
import com.rennemex.bmoji.facetrack.ComponentInitializer;
import com.rennemex.bmoji.facetrack.FaceDetectTask;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Shared steps of the editor tests: a square photo with a face, detection run on it behind the
 * licence (BehindLicence), and screenshots.
 */
class EditorTestSupport {

    /**
     * A 480 by 480 photo, with the face inside the box from (140, 100) to (340, 380).
     */
    static String writePhoto(Context context) throws Exception {
        return BehindLicence.facePhoto(new File(context.getFilesDir(), "photo.jpg"), 480, 480,
                new RectF(140, 100, 340, 380), false).getPath();
    }

    /** The face SDK as its licensed start leaves it, then the app's own detection on the photo. */
    static void detectFaceBehindLicence(Context context, String photoPath) throws Exception {
        BehindLicence.enter();
        ComponentInitializer initializer = ComponentInitializer.getInstance();
        // The task runs with the initializer, and its points are read from there.
        final FaceDetectTask task = new FaceDetectTask(null, photoPath);
        task.execute(initializer);
        BehindLicence.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Without points, the editor tests would run with no face.
        assertTrue(initializer.getFacePoints() != null);
    }

    static EmojiActivity openEditor(Context context, String photoPath) {
        Intent intent = new Intent(context, EmojiActivity.class);
        intent.putExtra("extra_key_image_path", photoPath);
        // "camera" is the caller the camera flow passes, as CameraActivityTest checks.
        intent.putExtra("caller", "camera");
        EmojiActivity activity = Robolectric.buildActivity(EmojiActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Only fields declared on the object's own class are found, not inherited ones, so renaming a
     * field breaks the tests that read it.
     */
    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The soft keyboard closing: the window is laid out again at its full height. */
    static void keyboardClosed(Activity activity) {
        // The layout pass runs on the idle that follows, not on the request itself.
        activity.getWindow().getDecorView().requestLayout();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first frame of a GIF, decoded by ffmpeg into target/screenshots. */
    static Bitmap firstFrame(File gif, String name) throws Exception {
        // ffmpeg must be on the PATH; -y overwrites an earlier file. ffmpeg's exit code is not
        // checked, so a frame that was never written decodes as null.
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
        // The view must already be laid out, since createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }
}
