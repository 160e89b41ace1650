package com.rennemex.bmoji.activity.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.request.Request;
import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.adapter.ColorAdapter;
import com.rennemex.bmoji.core.ConfigLoader;
import com.rennemex.bmoji.data.EmojiDataManager;
import com.rennemex.bmoji.dialog.AgreeDialog;
import com.rennemex.bmoji.dialog.ShareDialog;
import com.rennemex.bmoji.facetrack.BehindLicence;
import com.rennemex.bmoji.facetrack.DownloadManager;
import com.rennemex.bmoji.util.StorageUtils;
import com.rennemex.bmoji.view.stickerview.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

import backend.ContentServer;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = BMojiApp.class, qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiActivityTest {
    /**
     * Each test gets its own application, photo and detection run.
     */
    private Application app;
    private String photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        photo = EditorTestSupport.writePhoto(app);
        // Every test starts from a fresh photo with the face already detected.
        EditorTestSupport.detectFaceBehindLicence(app, photo);
    }

    /**
     * findViewHolderForAdapterPosition returns null for an item that is not laid out, so callers
     * need the position to be on screen.
     */
    private static View item(Activity activity, int recyclerId, int position) {
        RecyclerView recycler = activity.findViewById(recyclerId);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensOnThePhotoWithItsGroupsAndPlaysThePickedSticker() throws Exception {
        EmojiActivity activity = EditorTestSupport.openEditor(app, photo);
        RecyclerView groups = activity.findViewById(R.id.emoji_group_rv);
        RecyclerView emojis = activity.findViewById(R.id.emoji_child_rv);
        assertTrue(groups.getAdapter().getItemCount() > 0);
        assertTrue(emojis.getAdapter().getItemCount() > 0);
        EditorTestSupport.screenshot(activity, "editor-open");

        final View preview = activity.findViewById(R.id.emoji_giv);
        item(activity, R.id.emoji_child_rv, 0).performClick();
        // The picked sticker's filter runs on the face in the preview, its frames ticking.
        BehindLicence.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // These names are the preview's private fields, read by reflection.
                return EditorTestSupport.field(preview, "stickerFilter") != null
                        && (Boolean) EditorTestSupport.field(preview, "started");
            }
        });
        // The first sticker of the first group is heart_eyes.
        assertEquals(activity.getCurrentEmoji().getPath(), "emojiStickers/heart_eyes");
    }

    @Test
    public void aCaptionShowsInTheChosenFontAndColour() throws Exception {
        EmojiActivity activity = EditorTestSupport.openEditor(app, photo);
        activity.findViewById(R.id.text_input_img).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_input_layout).getVisibility());
        activity.findViewById(R.id.bold_font).performClick();
        // The colour at position 2 is red, as checked below.
        item(activity, R.id.color_rv, 2).findViewById(R.id.color_view).performClick();
        ((EditText) activity.findViewById(R.id.emoji_text)).setText("Hi there");
        // Closing the keyboard is what commits the caption.
        EditorTestSupport.keyboardClosed(activity);
        // The keyboard closed: the caption moves into the sticker view over the preview.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.user_input_layout).getVisibility());
        StickerView stickers = activity.findViewById(R.id.txt_sticker_view);
        Bitmap caption = stickers.getBitmap();
        int red = 0;
        for (int x = 0; x < caption.getWidth(); x++) {
            for (int y = 0; y < caption.getHeight(); y++) {
                // Only exact matches count. Antialiased edges differ from the colour, hence a
                // threshold of 100 rather than all text pixels.
                if (caption.getPixel(x, y) == ColorAdapter.COLORS[2]) {
                    red++;
                }
            }
        }
        assertTrue(red > 100);
        // Ties the counted colour to red, which the saved-frame test looks for.
        assertEquals(Color.RED, ColorAdapter.COLORS[2]);
        EditorTestSupport.screenshot(activity, "editor-caption");
    }

    @Test
    public void aCaptionDroppedBelowThePreviewIsDeleted() throws Exception {
        EmojiActivity activity = EditorTestSupport.openEditor(app, photo);
        activity.findViewById(R.id.text_input_img).performClick();
        EditText text = activity.findViewById(R.id.emoji_text);
        text.setText("Bye");
        EditorTestSupport.keyboardClosed(activity);
        StickerView stickers = activity.findViewById(R.id.txt_sticker_view);
        // The preview's height is taken as its bottom edge in the sticker view.
        int previewBottom = activity.findViewById(R.id.emoji_giv).getHeight();
        float x = stickers.getWidth() / 2f;
        float y = previewBottom / 2f;
        // The press is at the middle of the preview; the release is 40 pixels below its bottom.
        stickers.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        stickers.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, previewBottom + 40, 0));
        stickers.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, previewBottom + 40, 0));
        // Deleting the caption empties the text field and shows the text button again.
        assertEquals("", text.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_input_img).getVisibility());
        Bitmap caption = stickers.getBitmap();
        // A new ARGB bitmap is fully transparent, so sameAs means nothing is drawn.
        assertTrue(caption.sameAs(Bitmap.createBitmap(caption.getWidth(), caption.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void anEmptyCaptionLeavesNoStickerAndOffersTheTextButtonAgain() throws Exception {
        EmojiActivity activity = EditorTestSupport.openEditor(app, photo);
        activity.findViewById(R.id.text_input_img).performClick();
        ((EditText) activity.findViewById(R.id.emoji_text)).setText("   ");
        EditorTestSupport.keyboardClosed(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_input_img).getVisibility());
        assertEquals("", ((EditText) activity.findViewById(R.id.emoji_text)).getText().toString());
        Bitmap caption = ((StickerView) activity.findViewById(R.id.txt_sticker_view)).getBitmap();
        assertTrue(caption.sameAs(Bitmap.createBitmap(caption.getWidth(), caption.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void savingWritesTheGifxAndTheGif() throws Exception {
        // The arguments are the block count, free blocks and available blocks; 50000 available
        // blocks is enough space for the save.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        final EmojiActivity activity = EditorTestSupport.openEditor(app, photo);
        activity.findViewById(R.id.text_input_img).performClick();
        item(activity, R.id.color_rv, 2).findViewById(R.id.color_view).performClick();
        ((EditText) activity.findViewById(R.id.emoji_text)).setText("Hi there");
        EditorTestSupport.keyboardClosed(activity);
        activity.findViewById(R.id.header_bar_btn_save).performClick();
        BehindLicence.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait also stops if the save button comes back, so a failed save does not
                // wait until the time limit.
                return activity.findViewById(R.id.header_bar_btn_save).isEnabled() || savedGif(activity) != null;
            }
        });
        File gif = savedGif(activity);
        // The gifx copy sits in "HAHAmoji" and the GIF in "HAHAmojiGif".
        File[] gifxs = StorageUtils.getExternalDir(app, "HAHAmoji").listFiles();
        assertEquals(1, gifxs.length);
        // The gifx name is the GIF's name plus "x", and the two files have the same length.
        assertEquals(gif.getName() + "x", gifxs[0].getName());
        assertEquals(gif.length(), gifxs[0].length());
        Bitmap frame = EditorTestSupport.firstFrame(gif, "editor-saved-frame");
        assertEquals(240, frame.getWidth());
        // The caption is drawn over every frame in its colour.
        int red = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                int pixel = frame.getPixel(x, y);
                // GIF colours are quantised, so reddish pixels are counted rather than exact red.
                if (Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80) {
                    red++;
                }
            }
        }
        assertTrue(red > 20);
        EditorTestSupport.screenshot(activity, "editor-saved");
    }

    private static File savedGif(Activity activity) {
        File[] gifs = StorageUtils.getExternalDir(activity, "HAHAmojiGif").listFiles();
        // listFiles returns null if the folder does not exist yet.
        return gifs == null || gifs.length == 0 ? null : gifs[0];
    }

    @Test
    public void savingWithTooLittleSpaceSaysSo() throws Exception {
        // With only 100 available blocks, the save is refused before anything is written.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100, 100);
        EmojiActivity activity = EditorTestSupport.openEditor(app, photo);
        View save = activity.findViewById(R.id.header_bar_btn_save);
        save.performClick();
        assertEquals(app.getString(R.string.storage_space_not_enough), ShadowToast.getTextOfLatestToast());
        // A refused save leaves the button enabled.
        assertTrue(save.isEnabled());
    }

    @Test
    public void sharingSendsTheGifToTheChosenApp() throws Exception {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // A made-up app that accepts image/gif sends, so the share list has an entry.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Share");
        packages.addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/gif");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(chat, filter);
        final EmojiActivity activity = EditorTestSupport.openEditor(app, photo);
        activity.findViewById(R.id.header_bar_btn_share).performClick();
        BehindLicence.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof ShareDialog;
            }
        });
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The GIF previews in the dialog.
        BehindLicence.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) dialog.findViewById(R.id.dialog_share_sdv)).getDrawable() != null;
            }
        });
        EditorTestSupport.screenshot(dialog, "editor-share");
        RecyclerView apps = dialog.findViewById(R.id.dialog_share_rv);
        // The last app of the list is "more": the system's chooser.
        apps.findViewHolderForAdapterPosition(apps.getAdapter().getItemCount() - 1).itemView.performClick();
        BehindLicence.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        // The stream Uri's path is read directly as a file path.
        File gif = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(gif.getName().endsWith(".gif") && gif.length() > 0);
    }

    /**
     * The keyboard package is installed and enough space registered before the editor opens.
     */
    private EmojiActivity editorWithKeyboard() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        PackageInfo keyboard = new PackageInfo();
        keyboard.packageName = "com.simejikeyboard";
        keyboard.versionCode = 199;
        shadowOf(app.getPackageManager()).installPackage(keyboard);
        return EditorTestSupport.openEditor(app, photo);
    }

    @Test
    public void theKeyboardIsOfferedTheGifFolderAndAgreeingGrantsIt() throws Exception {
        // The app's start (ConfigLoader) turned the hand-off on.
        final EmojiActivity activity = editorWithKeyboard();
        activity.findViewById(R.id.header_bar_btn_save).performClick();
        EditorTestSupport.idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof AgreeDialog);
        EditorTestSupport.screenshot(offer, "editor-agree");
        // Agreeing writes the grant through the content provider.
        offer.findViewById(R.id.agree_sure_tv).performClick();

        Uri gifs = Uri.parse("content://com.rennemex.bmoji.provider/gif");
        Cursor row = app.getContentResolver().query(gifs, null, " package_name = ? ", new String[]{"com.simejikeyboard"}, null);
        assertTrue(row.moveToFirst());
        // The row for the keyboard has is_agree set to 1 and points at the gifx folder.
        assertEquals(1, row.getInt(row.getColumnIndex("is_agree")));
        assertEquals(StorageUtils.getExternalDir(app, "HAHAmoji").getPath(), row.getString(row.getColumnIndex("gif_path")));
        row.close();
        // Agreeing does not stop the save; the GIF is still written.
        BehindLicence.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return savedGif(activity) != null;
            }
        });
    }

    @Test
    public void theKeyboardOfferClosedThreeTimesIsNotShownAfterARestart() throws Exception {
        final EmojiActivity activity = editorWithKeyboard();
        View save = activity.findViewById(R.id.header_bar_btn_save);
        // The offer is closed three times, with a restart simulated after each.
        for (int shown = 0; shown < 3; shown++) {
            save.performClick();
            EditorTestSupport.idle();
            Dialog offer = ShadowDialog.getLatestDialog();
            assertTrue(offer instanceof AgreeDialog && offer.isShowing());
            offer.findViewById(R.id.agree_close_iv).performClick();
            // Closing the offer leaves the save button usable.
            assertTrue(save.isEnabled());
            // What the app's start does (BMojiApp.initSettings).
            ConfigLoader.getInstance().load();
        }
        Dialog last = ShadowDialog.getLatestDialog();
        save.performClick();
        EditorTestSupport.idle();
        // On the fourth save either no new dialog appears or it is not the offer.
        assertTrue(ShadowDialog.getLatestDialog() == last || !(ShadowDialog.getLatestDialog() instanceof AgreeDialog));
        BehindLicence.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return savedGif(activity) != null;
            }
        });
    }

    /** The editor with the backend running, on the backend's group "Party"; data and download managers fresh for this test's app. */
    private EmojiActivity openPartyGroup() throws Exception {
        // Both singletons are cleared so they bind to this test's application and not to one kept
        // from an earlier test.
        for (Field instance : new Field[]{EmojiDataManager.class.getDeclaredField("sInstance"), DownloadManager.class.getDeclaredField("instance")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
        final EmojiActivity activity = EditorTestSupport.openEditor(app, photo);
        final RecyclerView groups = activity.findViewById(R.id.emoji_group_rv);
        // The backend's groups join the cached one.
        BehindLicence.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return groups.getAdapter().getItemCount() == 2;
            }
        });
        item(activity, R.id.emoji_group_rv, 1).performClick();
        final RecyclerView emojis = activity.findViewById(R.id.emoji_child_rv);
        BehindLicence.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first child also has to be laid out, because item() needs a bound holder.
                return emojis.getAdapter().getItemCount() > 0 && emojis.findViewHolderForAdapterPosition(0) != null;
            }
        });
        return activity;
    }

    @Test
    public void aBuiltInEmojiThatDiyGivesBackIsChosenInTheGroupList() throws Exception {
        EmojiActivity activity = EditorTestSupport.openEditor(app, photo);
        activity.findViewById(R.id.diy_icon).performClick();
        activity.findViewById(R.id.create_diy_emoji).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The parts composed in DIY are the group's own emoji.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_diy_built_in_res_path", "emojiStickers/heart_eyes"));
        EditorTestSupport.idle();
        assertEquals("emojiStickers/heart_eyes", activity.getCurrentEmoji().getPath());
    }

    @Test
    public void withNoEmojiChosenTheEmptyDiyTabOpensAndDiyComesBackToIt() throws Exception {
        // A backend with the group "Party" and no further emojis for the first group.
        File data = new File(app.getCacheDir(), "backend");
        data.mkdirs();
        // Only these two data files are served.
        for (String name : new String[]{"groups.json", "res_101.json"}) {
            Files.copy(new File("stubs/backend/data", name).toPath(), new File(data, name).toPath());
        }
        // The server listens on the port of server_url, so the app reaches it.
        ContentServer server = new ContentServer(data, Uri.parse(app.getString(R.string.server_url)).getPort());
        try {
            openPartyGroup();
            // Opened again, the editor is on "Party"; the first group, with its one emoji, then
            // has none chosen.
            EmojiActivity activity = EditorTestSupport.openEditor(app, photo);
            item(activity, R.id.emoji_group_rv, 0).performClick();
            // No emoji is current in the first group.
            assertNull(activity.getCurrentEmoji());
            activity.findViewById(R.id.diy_icon).performClick();
            View create = activity.findViewById(R.id.create_diy_emoji);
            assertEquals(View.VISIBLE, create.getVisibility());
            create.performClick();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // A cancelled DIY leaves the empty tab open and save disabled.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            EditorTestSupport.idle();
            assertEquals(View.VISIBLE, create.getVisibility());
            assertFalse(activity.findViewById(R.id.header_bar_btn_save).isEnabled());
        } finally {
            // Stopping the server in finally frees the port for the next test even when the test
            // fails.
            server.stop();
        }
    }

    @Test
    public void aNetworkStickerTappedWithoutANetworkSaysSo() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/backend/data"),
                Uri.parse(app.getString(R.string.server_url)).getPort());
        try {
            final EmojiActivity activity = openPartyGroup();
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network means the app sees no connection.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            item(activity, R.id.emoji_child_rv, 0).performClick();
            BehindLicence.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return app.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } finally {
            server.stop();
        }
    }

    @Test
    public void aNetworkStickerDownloadsShowsOnTheCutOutFaceAndSaves() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ContentServer server = new ContentServer(new File("stubs/backend/data"),
                Uri.parse(app.getString(R.string.server_url)).getPort());
        try {
            final EmojiActivity activity = openPartyGroup();
            // The group's icon comes from the backend.
            final ImageView icon = item(activity, R.id.emoji_group_rv, 1).findViewById(R.id.emoji_group_iv);
            // The group icon's Glide request is kept in the view's tag.
            BehindLicence.waitFor(() -> ((Request) icon.getTag()).isComplete());
            // Tapping the party hat asks the system to download its package; the test does the system's part.
            item(activity, R.id.emoji_child_rv, 0).performClick();
            android.app.DownloadManager system = (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            BehindLicence.waitFor(() -> shadowOf(system).getRequestCount() == 1);
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(system).getRequest(0));
            // The file is fetched from the request's URI and written to its destination, which is
            // the system's part.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, new File(request.getDestination().getPath()).toPath());
            }
            // The completion broadcast, sent after the file is in place.
            app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
            // The download marker is hidden once the package is in place.
            BehindLicence.waitFor(() -> item(activity, R.id.emoji_child_rv, 0).findViewById(R.id.img_download).getVisibility() == View.GONE);
            EditorTestSupport.screenshot(activity, "editor-network-downloaded");

            // Tapped again it applies: matting puts the face over the package's background, and the
            // sticker's renderer is set up on the face and plays.
            item(activity, R.id.emoji_child_rv, 0).performClick();
            final View preview = activity.findViewById(R.id.emoji_giv);
            // "ready" and "started" are private fields of the preview, and "cutoutBitmap" is one
            // of the activity's.
            BehindLicence.waitFor(() -> (Boolean) EditorTestSupport.field(preview, "ready")
                    && (Boolean) EditorTestSupport.field(preview, "started") && EditorTestSupport.field(activity, "cutoutBitmap") != null);
            Bitmap cutout = (Bitmap) EditorTestSupport.field(activity, "cutoutBitmap");
            assertEquals(Color.rgb(170, 60, 190), cutout.getPixel(5, 5)); // cutout_bg/bg.png
            assertEquals(224, Color.red(cutout.getPixel(120, 120)), 10); // the photo's face

            activity.findViewById(R.id.header_bar_btn_save).performClick();
            BehindLicence.waitFor(() -> savedGif(activity) != null);
            // The saved GIF is 240 wide, the same as in the caption save.
            assertEquals(240, EditorTestSupport.firstFrame(savedGif(activity), "editor-network-saved-frame").getWidth());
        } finally {
            server.stop();
        }
    }
}
