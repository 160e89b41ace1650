package com.rennemex.bmoji.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;

import com.rennemex.bmimage.gpuimage.gl.TextReader;
import com.rennemex.bmimage.sticker.StickerPackage;
import com.rennemex.bmimage.sticker.StickerPackageReader;
import com.rennemex.bmimage.stickerfilter.StickerFilterGroup;
import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.util.Md5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = BMojiApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifMakerTest {

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(false).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        process.waitFor();
        return out.toString("ISO-8859-1");
    }

    private static boolean isGreen(byte[] rgba, int offset) {
        return (rgba[offset] & 0xff) < 40 && (rgba[offset + 1] & 0xff) > 200 && (rgba[offset + 2] & 0xff) < 40;
    }

    @Test
    public void makesAGifOfTheStickerFramesWithTheOverlayOnTop() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BMojiApp app = (BMojiApp) RuntimeEnvironment.getApplication();
        // The app copies the ffmpeg executable at start (in the background).
        File ffmpeg = new File(app.getDir("bin", 0), "ffmpeg");
        String md5 = TextReader.readRawResource(app, R.raw.fffmpeg_md5).trim();
        for (int i = 0; i < 600 && !md5.equals(Md5Utils.getFileMd5(ffmpeg)); i++) {
            Thread.sleep(50);
        }
        assertTrue(ffmpeg.canExecute());

        StickerPackageReader.setContext(app);
        final AtomicReference<StickerPackage> read = new AtomicReference<>();
        StickerPackageReader.getInstance().readPackageAsync("emojiStickers/heart_eyes", true, new StickerPackageReader.ReadListener() {
            @Override
            public void onPackageLoaded(StickerPackage emojiPackageItem) {
                read.set(emojiPackageItem);
            }

            @Override
            public void onError(int errorCode) {
            }
        });
        for (int i = 0; i < 200 && read.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(read.get());

        Bitmap photo = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(250, 220, 180));
        PointF[] points = new PointF[106];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(0.25f + (i % 20) * 0.025f, 0.3f + (i / 20) * 0.08f);
        }
        // The caption overlay: a green block in the top left quarter.
        Bitmap overlay = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        new Canvas(overlay).drawRect(0, 0, 120, 120, paint);

        GifMaker maker = new GifMaker(new StickerFilterGroup(read.get(), points, true, true), photo, overlay);
        maker.refreshFrameCount();
        assertEquals(12, maker.getFrameCount());
        File dir = new File(app.getCacheDir(), "gif");
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> result = new AtomicReference<>();
        maker.makeGif(dir.getPath() + "/emoji", new GifMaker.GifCallback() {
            @Override
            public void onFinished(String path) {
                result.set(path);
                done.countDown();
            }

            @Override
            public void onError(int code, String error) {
                result.set("error " + code + " " + error);
                done.countDown();
            }
        });
        assertTrue(done.await(120, TimeUnit.SECONDS));
        maker.release();

        File gif = new File(dir, "emoji.gif");
        assertEquals(gif.getPath(), result.get());
        assertTrue(gif.length() > 0);
        assertEquals("240,240,12", run("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=width,height,nb_read_frames", "-of", "csv=p=0", gif.getPath()).trim());
        // The first frame as raw RGBA: the overlay shows in its corner, the frame elsewhere.
        byte[] rgba = run("ffmpeg", "-v", "error", "-i", gif.getPath(), "-frames:v", "1", "-f", "rawvideo",
                "-pix_fmt", "rgba", "-").getBytes("ISO-8859-1");
        assertEquals(240 * 240 * 4, rgba.length);
        assertTrue(isGreen(rgba, (60 * 240 + 60) * 4));
        // Robolectric's GL draws nothing, so the sticker frame under the overlay is blank.
        assertFalse(isGreen(rgba, (180 * 240 + 180) * 4));
    }
}
