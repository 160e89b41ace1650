package com.rennemex.bmoji.activity.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.cameraview.CameraView;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.facetrack.ComponentInitializer;
import com.rennemex.bmoji.util.TaskExecutor;
import com.rennemex.bmoji.utils.PreferencesUtils;
import com.sensetime.stmobile.STFaceDetectionNative;
import com.sensetime.stmobile.STFaceTrackingNative;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {
    private static final int SKIN = Color.rgb(224, 172, 140);

    @After
    public void tearDown() throws Exception {
        System.clearProperty(CameraView.PICTURE_PROPERTY);
        set(ComponentInitializer.class, null, "instance", null);
    }

    @Test
    public void shutterInTheProgramSavesMirroredPhotoAndStopsAtTheRefusedLicence() throws Exception {
        usePhoto(false);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.take_picture).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);

        // front camera: mirrored and turned upright, the face moves from the left to the bottom
        Bitmap saved = BitmapFactory.decodeFile(savedPicture().getPath());
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
        assertTrue(isSkin(saved.getPixel(160, 280)));
        assertFalse(isSkin(saved.getPixel(160, 120)));
        assertTrue(logged("You should be authorized first"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.findViewById(R.id.take_picture).isClickable());
    }

    @Test
    public void shutterBehindTheLicenceDetectsTheFaceAndGoesOnToCropAndEditor() throws Exception {
        licensedEngines();
        usePhoto(true);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        activity.findViewById(R.id.front_back_camera_switcher).performClick();
        idle();
        activity.findViewById(R.id.take_picture).performClick();
        waitFor(() -> activity.isFinishing());

        // back camera: turned by the JPEG's orientation, points scaled to the detected image
        PointF[] points = ComponentInitializer.getInstance().getFacePoints();
        assertEquals(106, points.length);
        assertEquals(0.33f, points[0].x, 0.03f);
        assertEquals(0.17f, points[0].y, 0.03f);
        assertEquals(0.53f, points[16].x, 0.03f);
        assertEquals(0.43f, points[16].y, 0.03f);

        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop).setup().visible().get();
        cropScreen.findViewById(R.id.ucrop).layout(0, 0, 300, 300);
        cropScreen.findViewById(R.id.ucrop_done).performClick();
        Intent editor = shadowOf(cropScreen).getNextStartedActivity();
        assertEquals("com.rennemex.bmoji.activity.gif.EmojiActivity", editor.getComponent().getClassName());
        File cropped = new File(editor.getStringExtra("extra_key_image_path"));
        assertEquals(new File(activity.getExternalFilesDir("crop"), savedPicture().getName()), cropped);
        Bitmap square = BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(square.getWidth(), square.getHeight());
        assertEquals("camera", editor.getStringExtra("caller"));
    }

    @Test
    public void flashFacingAndBeautyToggles() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        idle();
        CameraView camera = activity.findViewById(R.id.camera);
        ImageButton flash = activity.findViewById(R.id.flash_switch_view);
        int[] modes = { 1, 0, 3 };
        int[] icons = { R.drawable.ic_flash_on, R.drawable.ic_flash_off, R.drawable.ic_flash_auto };
        for (int i = 0; i < modes.length; i++) {
            flash.performClick();
            assertEquals(modes[i], camera.getFlash());
            assertEquals(icons[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
        }

        View mask = activity.findViewById(R.id.camera_mask);
        activity.findViewById(R.id.front_back_camera_switcher).performClick();
        assertEquals(0, camera.getFacing());
        assertEquals(View.VISIBLE, mask.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, mask.getVisibility());
        assertTrue(camera.isCameraOpened());

        View beauty = activity.findViewById(R.id.btn_beauty);
        assertEquals(R.drawable.ic_beauty_on, shadowOf(beauty.getBackground()).getCreatedFromResId());
        beauty.performClick();
        assertFalse(PreferencesUtils.getBoolean2("bety_switch", true));
        assertEquals(R.drawable.ic_beauty_off, shadowOf(beauty.getBackground()).getCreatedFromResId());
        CameraActivity again = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertEquals(R.drawable.ic_beauty_off,
                shadowOf(again.findViewById(R.id.btn_beauty).getBackground()).getCreatedFromResId());
    }

    /** A 400x300 picture, blue with a skin-coloured face on its left; optionally EXIF turned 90. */
    private static void usePhoto(boolean rotate90) throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 80, 200));
        Paint paint = new Paint();
        paint.setColor(SKIN);
        new Canvas(photo).drawOval(60, 80, 180, 200, paint);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        if (rotate90) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
        }
        System.setProperty(CameraView.PICTURE_PROPERTY, file.getPath());
    }

    /** The state the licensed path of ComponentInitializer.init leaves: both engines made. */
    private static void licensedEngines() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThreadPoolExecutor startTasks = (ThreadPoolExecutor) TaskExecutor.getInstance().getCachedExecutor();
        waitFor(() -> startTasks.getActiveCount() == 0);
        STFaceDetectionNative detection = new STFaceDetectionNative();
        detection.createInstanceFromAssetFile(0, "face_detect_2.0.0.model", app.getAssets());
        STFaceTrackingNative tracking = new STFaceTrackingNative();
        tracking.createInstanceFromAssetFile(48, "face_track_3.3.0.model", app.getAssets());
        ComponentInitializer initializer = ComponentInitializer.getInstance();
        set(ComponentInitializer.class, initializer, "detectionEngine", detection);
        set(ComponentInitializer.class, initializer, "trackingEngine", tracking);
        set(ComponentInitializer.class, initializer, "initialized", true);
    }

    private static File savedPicture() {
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : broadcasts) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                return new File(intent.getData().getPath());
            }
        }
        fail("no picture saved");
        return null;
    }

    private static boolean isSkin(int pixel) {
        return Math.abs(Color.red(pixel) - 224) < 20 && Math.abs(Color.blue(pixel) - 140) < 20;
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(50);
            idle();
        }
    }
}
