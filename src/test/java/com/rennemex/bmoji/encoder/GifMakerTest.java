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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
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

    /** Makes the GIF, waits for its callback and releases the maker: the path, or "error <code>". */
    private static String makeGif(GifMaker maker, String path) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> result = new AtomicReference<>();
        maker.makeGif(path, new GifMaker.GifCallback() {
            @Override
            public void onFinished(String path) {
                result.set(path);
                done.countDown();
            }

            @Override
            public void onError(int code, String error) {
                result.set("error " + code);
                done.countDown();
            }
        });
        assertTrue(done.await(120, TimeUnit.SECONDS));
        maker.release();
        return result.get();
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
        for (int i = 0; i < 600 && !(md5.equals(Md5Utils.getFileMd5(ffmpeg)) && ffmpeg.canExecute()); i++) {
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
        String result = makeGif(maker, dir.getPath() + "/emoji");

        File gif = new File(dir, "emoji.gif");
        assertEquals(gif.getPath(), result);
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

        // A second GIF is asked for while the first hands its GIF over (the first then clears the
        // frame cache); the first waits up to 2 s for the second's first frame. The second GIF
        // still has all its frames.
        CountDownLatch handingOver = new CountDownLatch(1);
        File secondFrame = new File(FfmpegHelper.getCacheDir(), "second_0000.PNG");
        GifMaker first = new GifMaker(new StickerFilterGroup(read.get(), points, true, true), photo, overlay);
        first.makeGif(dir.getPath() + "/first", new GifMaker.GifCallback() {
            @Override
            public void onFinished(String path) {
                handingOver.countDown();
                for (int i = 0; i < 2000 && !secondFrame.exists(); i++) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }

            @Override
            public void onError(int code, String error) {
                handingOver.countDown();
            }
        });
        assertTrue(handingOver.await(120, TimeUnit.SECONDS));
        GifMaker second = new GifMaker(new StickerFilterGroup(read.get(), points, true, true), photo, overlay);
        File secondGif = new File(dir, "second.gif");
        assertEquals(secondGif.getPath(), makeGif(second, dir.getPath() + "/second"));
        first.release();
        assertEquals("240,240,12", run("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=width,height,nb_read_frames", "-of", "csv=p=0", secondGif.getPath()).trim());

        // A command that prints far more than a pipe holds (ffmpeg's full help) still ends.
        Future<Integer> help = Executors.newSingleThreadExecutor().submit(
                () -> FfmpegHelper.runCommand(Arrays.asList(ffmpeg.getPath(), "-h", "full")));
        assertEquals(0, (int) help.get(60, TimeUnit.SECONDS));
    }

    @Test
    public void aLongPackageIsSampledToAboutFifteenFramesASecondAndCancelStopsTheGif() throws Exception {
        StickerPackage longPackage = new StickerPackage();
        longPackage.frames = 30;
        longPackage.totalDuration = 1000;
        PointF[] points = new PointF[106];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(0.3f + i * 0.004f, 0.5f);
        }
        Bitmap photo = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        GifMaker maker = new GifMaker(new StickerFilterGroup(longPackage, points, true, true), photo, null);
        assertEquals(15, maker.getFrameCount());

        maker.cancel();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gif");
        assertEquals("error -1", makeGif(maker, dir.getPath() + "/canceled"));
        assertFalse(new File(dir, "canceled.gif").exists());
    }
}
