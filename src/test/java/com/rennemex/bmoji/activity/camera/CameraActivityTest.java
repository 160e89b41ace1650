package com.rennemex.bmoji.activity.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.cameraview.CameraView;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.activity.gif.EmojiActivity;
import com.rennemex.bmoji.facetrack.BehindLicence;
import com.rennemex.bmoji.facetrack.ComponentInitializer;
import com.rennemex.bmoji.util.TaskExecutor;
import com.rennemex.bmoji.utils.PreferencesUtils;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Native graphics mode makes bitmaps decode and draw with real pixels, which every pixel check
 * here reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {
    /**
     * Each test sets the picture file and may enter the licence; both are undone here so nothing
     * carries into the next test.
     */
    @After
    public void tearDown() throws Exception {
        System.clearProperty(CameraView.PICTURE_PROPERTY);
        BehindLicence.reset();
    }

    @Test
    public void shutterInTheProgramSavesMirroredPhotoAndStopsAtTheRefusedLicence() throws Exception {
        // The picture is written upright; the activity has to mirror and turn it itself.
        usePhoto(false);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Runs the work the setup posted to the main thread before the shutter is pressed.
        idle();
        activity.findViewById(R.id.take_picture).performClick();
        // The toast is the last thing the refused licence produces, so the checks below only run
        // once the attempt is over.
        BehindLicence.waitFor(() -> ShadowToast.shownToastCount() > 0);

        // front camera: mirrored and turned upright, the face moves from the left to the bottom
        Bitmap saved = BitmapFactory.decodeFile(savedPicture().getPath());
        // The saved file is 300 by 400, portrait.
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // Point (160, 280) is in the lower half and (160, 120) in the upper half, so this pair
        // shows where the face ended up.
        assertTrue(isSkin(saved.getPixel(160, 280)));
        assertFalse(isSkin(saved.getPixel(160, 120)));
        assertTrue(logged("You should be authorized first"));
        // With the licence refused, nothing is started and the shutter takes clicks again.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.findViewById(R.id.take_picture).isClickable());
    }

    @Test
    public void shutterBehindTheLicenceDetectsTheFaceAndGoesOnToCropAndEditor() throws Exception {
        // The licence is entered before the activity is built, so detection can run.
        BehindLicence.enter();
        usePhoto(true);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Switching to the back camera before the shot means no mirroring.
        activity.findViewById(R.id.front_back_camera_switcher).performClick();
        idle();
        activity.findViewById(R.id.take_picture).performClick();
        BehindLicence.waitFor(() -> activity.isFinishing());

        // Detection gives 106 face points.
        assertEquals(106, ComponentInitializer.getInstance().getFacePoints().length);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop).setup().visible().get();
        // The crop view needs a layout before touches can move its image; 300 by 300 makes the
        // frame square.
        cropScreen.findViewById(R.id.ucrop).layout(0, 0, 300, 300);
        // back camera: the picture is turned upright by the JPEG's orientation (300x400, the face
        // in its upper half); the user drags it down under the frame before Done.
        View image = ((UCropView) cropScreen.findViewById(R.id.ucrop)).getCropImageView();
        // The finger goes down at y 150 and lifts at 210, dragging the image 60 pixels down at a
        // fixed x of 150.
        for (int[] touch : new int[][] { { MotionEvent.ACTION_DOWN, 150 }, { MotionEvent.ACTION_MOVE, 180 },
                { MotionEvent.ACTION_MOVE, 210 }, { MotionEvent.ACTION_UP, 210 } }) {
            // The y value is also the event time, so times rise along with the drag.
            image.dispatchTouchEvent(MotionEvent.obtain(0, touch[1], touch[0], 150, touch[1], 0));
        }
        cropScreen.findViewById(R.id.ucrop_done).performClick();
        // Done finishes asynchronously, so the test waits until the editor's intent is queued.
        BehindLicence.waitFor(() -> shadowOf(cropScreen).peekNextStartedActivity() != null);
        Intent editor = shadowOf(cropScreen).getNextStartedActivity();
        assertEquals(EmojiActivity.class.getName(), editor.getComponent().getClassName());
        File cropped = new File(editor.getStringExtra("extra_key_image_path"));
        // The crop is stored under the app's "crop" folder with the saved picture's file name.
        assertEquals(new File(activity.getExternalFilesDir("crop"), savedPicture().getName()), cropped);
        // The editor gets the crop and the points detected on it: they lie on the face there.
        Bitmap square = BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(square.getWidth(), square.getHeight());
        Bitmap source = ComponentInitializer.getInstance().getSourceBitmap();
        // The crop is scaled to the size of the bitmap detection ran on, so the two compare pixel
        // by pixel.
        Bitmap expected = Bitmap.createScaledBitmap(square, source.getWidth(), source.getHeight(), true);
        long difference = 0;
        for (int i = 0; i < source.getWidth(); i++) {
            for (int j = 0; j < source.getHeight(); j++) {
                difference += Math.abs(Color.red(expected.getPixel(i, j)) - Color.red(source.getPixel(i, j)));
            }
        }
        // The mean red difference must stay under 4 per pixel; for a 100 by 100 source, that means
        // a total under 40000. JPEG and scaling losses stay below that.
        assertTrue(difference / (source.getWidth() * source.getHeight()) < 4);
        PointF[] points = ComponentInitializer.getInstance().getFacePoints();
        float x = 0;
        float y = 0;
        for (PointF point : points) {
            // Each point is divided by the count as it is added, giving the mean; it is used below
            // as a fraction of the crop's width and height.
            x += point.x / points.length;
            y += point.y / points.length;
        }
        assertTrue(isSkin(square.getPixel((int) (x * square.getWidth()), (int) (y * square.getHeight()))));
        // After the 60 pixel drag, (150, 120) of the square crop lies on the face.
        assertTrue(isSkin(square.getPixel(150, 120)));
        assertEquals("camera", editor.getStringExtra("caller"));
    }

    @Test
    public void leavingWhileTheFaceIsDetectedReportsTheCancelOnce() throws Exception {
        usePhoto(false);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        idle();
        controller.get().findViewById(R.id.take_picture).performClick();
        // The licence is refused, so detection waits 3 s for an engine; the user leaves meanwhile.
        BehindLicence.waitFor(() -> logged("onPreDetect"));
        controller.pause().stop().destroy();
        BehindLicence.waitFor(() -> logged("onDetectCancelled"));
        // The wait for an idle pool lets any late second report reach the log before the count.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) TaskExecutor.getInstance().getCachedExecutor();
        BehindLicence.waitFor(() -> tasks.getActiveCount() == 0);
        // Exactly one cancel report, even though both leaving and the wait's end could end
        // detection.
        assertEquals(1, ShadowLog.getLogs().stream().filter(item -> "onDetectCancelled".equals(item.msg)).count());
    }

    @Test
    public void aPictureThatCannotBeSavedLeavesTheShutterUsable() throws Exception {
        // An empty file cannot be decoded, so saving the picture fails.
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.jpg");
        assertTrue(empty.createNewFile());
        System.setProperty(CameraView.PICTURE_PROPERTY, empty.getPath());
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        idle();
        View shutter = activity.findViewById(R.id.take_picture);
        shutter.performClick();
        // The shutter is disabled while a picture is handled and must come back after the failure.
        assertFalse(shutter.isClickable());
        BehindLicence.waitFor(() -> shutter.isClickable());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void flashFacingAndBeautyToggles() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        idle();
        CameraView camera = activity.findViewById(R.id.camera);
        ImageButton flash = activity.findViewById(R.id.flash_switch_view);
        // Each click moves the flash on, then off, then auto, in this order.
        int[] icons = { R.drawable.ic_flash_on, R.drawable.ic_flash_off, R.drawable.ic_flash_auto };
        for (int icon : icons) {
            flash.performClick();
            assertEquals(icon, shadowOf(flash.getDrawable()).getCreatedFromResId());
        }

        View mask = activity.findViewById(R.id.camera_mask);
        activity.findViewById(R.id.front_back_camera_switcher).performClick();
        assertEquals(0, camera.getFacing());
        // A mask covers the preview during the switch and is gone after 200 ms.
        assertEquals(View.VISIBLE, mask.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, mask.getVisibility());
        assertTrue(camera.isCameraOpened());

        View beauty = activity.findViewById(R.id.btn_beauty);
        assertEquals(R.drawable.ic_beauty_on, shadowOf(beauty.getBackground()).getCreatedFromResId());
        beauty.performClick();
        // Beauty is on by default and stored under "bety_switch"; a stored false means the click
        // turned it off.
        assertFalse(PreferencesUtils.getBoolean("bety_switch", true));
        assertEquals(R.drawable.ic_beauty_off, shadowOf(beauty.getBackground()).getCreatedFromResId());
        // A new activity shows the stored choice, not the default.
        CameraActivity again = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertEquals(R.drawable.ic_beauty_off,
                shadowOf(again.findViewById(R.id.btn_beauty).getBackground()).getCreatedFromResId());
    }

    /**
     * The camera hands back the file named by the picture property instead of a real shot.
     */
    private static void usePhoto(boolean rotate90) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        System.setProperty(CameraView.PICTURE_PROPERTY, BehindLicence.facePhoto(photo, rotate90).getPath());
    }

    /**
     * The saved file is found through the media-scanner broadcast sent for it. If no broadcast was
     * sent, the test fails.
     */
    private static File savedPicture() {
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : broadcasts) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                return new File(intent.getData().getPath());
            }
        }
        fail("no picture saved");
        // fail always throws, so this return only satisfies Java.
        return null;
    }

    private static boolean isSkin(int pixel) {
        // A pixel counts as skin if its red is within 20 of 224 and its blue within 20 of 140;
        // green is ignored.
        return Math.abs(Color.red(pixel) - 224) < 20 && Math.abs(Color.blue(pixel) - 140) < 20;
    }

    /**
     * The match is by substring, so longer messages that contain the text also count.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
