package com.rennemex.bmoji.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rennemex.bmoji.R;
import com.rennemex.bmoji.adapter.AlbumAdapter;
import com.rennemex.bmoji.dialog.ShareDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyEmojiActivityTest {

    /**
     * The gif folder, its gallery twin and the video folder, all under external storage/<package>.
     * These paths must match the ones the activity uses.
     */
    private File gifDir;
    private File twinDir;
    private File videoDir;
    private ActivityController<MyEmojiActivity> controller;
    private MyEmojiActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = new File(Environment.getExternalStorageDirectory(), app.getPackageName());
        gifDir = new File(root, "HAHAmoji");
        twinDir = new File(root, "HAHAmojiGif");
        videoDir = new File(root, "video");
    }

    @Test
    public void listsGifsAndVideosNewestFirstAfterTheEmptyView() throws Exception {
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty_view).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // Modified times 1000, 2000 and 3000 give the order newer, clip, older. broken.mp4 is
        // empty and is removed rather than listed. old.gif is not yet in the album, so three items
        // are expected.
        File older = gif("older.gifx", 1000);
        File video = file(videoDir, "clip.mp4", 2000, 10);
        File newer = gif("newer.gifx", 3000);
        file(videoDir, "broken.mp4", 4000, 0);
        File old = gif("old.gif", 500);
        // 65000 ms is shown as "01:05".
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        // Pause and resume reload the album, so the files written after opening are picked up.
        controller.pause().resume();
        settle(3);

        assertEquals(View.GONE, activity.findViewById(R.id.layout_empty_view).getVisibility());
        assertEquals(newer.getPath(), path(0));
        assertEquals(video.getPath(), path(1));
        assertEquals(older.getPath(), path(2));
        assertFalse(new File(videoDir, "broken.mp4").exists());
        // Child 1 is the video. Only video rows show a duration; gif rows hide it.
        TextView time = (TextView) list.getChildAt(1).findViewById(R.id.tv_video_time);
        assertEquals("01:05", time.getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tv_video_time).getVisibility());
        screenshot("target/album.png");

        // an old .gif is upgraded into the album (.gifx) and its gallery twin on the next open
        open();
        // The upgraded old.gifx keeps its modified time of 500, the oldest, so it becomes the
        // fourth item, at position 3.
        settle(4);
        assertFalse(old.exists());
        assertEquals(old.getPath() + "x", path(3));
        assertTrue(new File(twinDir, "old.gif").exists());
    }

    @Test
    public void tapSharesTheItem() throws Exception {
        gif("newer.gifx", 3000);
        open();
        settle(1);
        list.getChildAt(0).performClick();
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void longPressSelectsSelectAllAndDeleteWithConfirm() throws Exception {
        File first = gif("first.gifx", 1000);
        File twin = file(twinDir, "first.gif", 1000, 10);
        File video = file(videoDir, "clip.mp4", 2000, 10);
        open();
        settle(2);

        // A long press enters selection mode, swapping the title for the selection panel.
        list.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_select_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_title).getVisibility());
        TextView selectAll = (TextView) activity.findViewById(R.id.tv_select_all);
        assertEquals("Select all", selectAll.getText().toString());
        // The label toggles. The first click selects all, the second clears the selection (which
        // disables delete), and the third selects all again before deleting.
        selectAll.performClick();
        assertEquals("Select none", selectAll.getText().toString());
        selectAll.performClick();
        assertFalse(activity.findViewById(R.id.img_delete).isEnabled());
        selectAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screenshot("target/album-select.png");

        activity.findViewById(R.id.img_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling leaves the files in place. A second delete tap opens a fresh dialog to
        // confirm.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(first.exists());
        activity.findViewById(R.id.img_delete).performClick();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(first.exists());
        // Deletion also removes the gif's gallery twin, matched by name without the trailing x.
        assertFalse(twin.exists());
        assertFalse(video.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_title).getVisibility());
    }

    @Test
    public void createGifOpensPhotoPickAndAnimojiOpensTheRecorder() throws Exception {
        open();
        activity.findViewById(R.id.tv_create_gif).performClick();
        // Only the started intent is checked. Robolectric records the intent without starting the
        // activity.
        assertEquals("com.garbenia.library.PhotoPickActivity2",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tv_annimoji).performClick();
        assertEquals("com.rennemex.bmoji.activity.animoji.AnimojiActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(MyEmojiActivity.class).setup();
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.rcv_album);
        // settle(0) still runs at least five passes, so the first load gets time to finish.
        settle(0);
    }

    /** Lets the upgrade and the album loader (executor threads) finish and their results reach the list. */
    private void settle(int count) throws InterruptedException {
        // At least five passes (about 100 ms), because the expected count may already match before
        // the loader posts its result. Stops after 100 passes (about 2 s); the asserts that follow
        // catch a count that never arrived.
        for (int i = 0; i < 100 && (i < 5 || list.getAdapter().getItemCount() != count); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric does not lay the list out again after the adapter changes. Measuring and
        // laying out at the current bounds creates the rows that getChildAt reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** The path of the item shown at a position, as a tap on it hands it on. */
    private String path(int position) {
        final String[] path = new String[1];
        // The activity's listener is swapped out for one tap and put back afterwards, so later
        // taps reach the activity again.
        AlbumAdapter.AlbumClickListener listener = (pos, vo, mode) -> path[0] = vo.getPath();
        AlbumAdapter adapter = (AlbumAdapter) list.getAdapter();
        adapter.setClickListener(listener);
        // getChildAt returns null past the rows laid out, so position must be on screen.
        list.getChildAt(position).performClick();
        adapter.setClickListener(activity);
        return path[0];
    }

    private File gif(String name, long time) throws IOException {
        return file(gifDir, name, time, 10);
    }

    private static File file(File dir, String name, long time, int length) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A length of 0 writes an empty file, which the album treats as broken.
            out.write(new byte[length]);
        }
        // These small millisecond timestamps fix the order in which the album sorts the files.
        file.setLastModified(time);
        return file;
    }

    private void screenshot(String path) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
