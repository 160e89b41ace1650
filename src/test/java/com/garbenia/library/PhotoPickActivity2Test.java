package com.garbenia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.rennemex.bmoji.R;
import com.rennemex.bmoji.activity.camera.CameraActivity;
import com.rennemex.bmoji.activity.gif.EmojiActivity;
import com.rennemex.bmoji.facetrack.BehindLicence;
import com.rennemex.bmoji.facetrack.ComponentInitializer;
import com.yalantis.ucrop.view.UCropView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickActivity2Test {

    @After
    public void tearDown() throws Exception {
        BehindLicence.reset();
    }

    @Test
    public void galleryPhotoIsCroppedSquareIntoCropAndHandedOnToTheEditor() throws Exception {
        BehindLicence.enter();
        Application app = RuntimeEnvironment.getApplication();
        File photo = BehindLicence.facePhoto(new File(app.getCacheDir(), "face.jpg"), false);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "face.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The inserted entry gives the picker one gallery photo whose bytes are the face photo.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        Activity album = Robolectric.setupActivity(Activity.class);
        PhotoPickActivity2.start(album, true);
        // The picker is built from the intent the album activity started, so it gets the same
        // extras as a real start.
        PhotoPickActivity2 pick = Robolectric.buildActivity(PhotoPickActivity2.class,
                shadowOf(album).getNextStartedActivity()).setup().visible().get();
        // Runs main-looper work due within 500 ms, so that the grid holds its items before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        RecyclerView grid = pick.findViewById(R.id.photo_pick_grid);
        // Two items: position 0 opens the camera, and position 1 is the inserted photo.
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(pick).getNextStartedActivity().getComponent().getClassName());

        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        pick.findViewById(R.id.photo_pick_done).performClick();
        // The editor is started only after cropping ends, so the test waits for the intent instead
        // of reading it at once.
        BehindLicence.waitFor(() -> shadowOf(pick).peekNextStartedActivity() != null);

        Intent editor = shadowOf(pick).getNextStartedActivity();
        assertEquals(EmojiActivity.class.getName(), editor.getComponent().getClassName());
        // The crop is saved in the external crop folder under the file name the media store gave
        // the photo.
        File cropped = new File(app.getExternalFilesDir("crop"), storedName(uri));
        assertEquals(cropped.getPath(), editor.getStringExtra("extra_key_image_path"));
        assertEquals("album", editor.getStringExtra("caller"));
        Bitmap square = BitmapFactory.decodeFile(cropped.getPath());
        // The crop is a square of 300 by 300 pixels.
        assertEquals(300, square.getWidth());
        assertEquals(300, square.getHeight());
        // Face points are already set by the time the editor starts.
        assertNotNull(ComponentInitializer.getInstance().getFacePoints());

        // A sideways drag near the top of the crop header (below the title bar) moves the photo.
        UCropView header = pick.findViewById(R.id.ucrop);
        float[] before = new float[9];
        header.getCropImageView().getImageMatrix().getValues(before);
        int[] at = new int[2];
        header.getLocationOnScreen(at);
        pick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 200, at[1] + 10, 0));
        pick.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, at[0] + 100, at[1] + 10, 0));
        pick.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, at[0] + 100, at[1] + 10, 0));
        float[] after = new float[9];
        header.getCropImageView().getImageMatrix().getValues(after);
        // The drag went 100 px to the left at a fixed height, so the horizontal translation of the
        // image must drop.
        assertTrue(after[Matrix.MTRANS_X] < before[Matrix.MTRANS_X]);
    }

    /**
     * Returns the file name the media store keeps for the inserted image, taken from its DATA
     * column.
     */
    private static String storedName(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
            cursor.moveToFirst();
            return new File(cursor.getString(0)).getName();
        }
    }
}
