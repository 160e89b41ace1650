package com.rennemex.bmoji.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.rennemex.bmimage.gpuimage.gl.TextReader;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.util.Md5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FfmpegHelperTest {

    @Test
    public void theExecutableIsCopiedWhenItsMd5DiffersAndKeptWhenItMatches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File ffmpeg = new File(app.getDir("bin", 0), "ffmpeg");
        String md5 = TextReader.readRawResource(app, R.raw.fffmpeg_md5).trim();

        FfmpegHelper.prepareFfmpeg(app);
        assertEquals(md5, Md5Utils.getFileMd5(ffmpeg));
        assertTrue(ffmpeg.canExecute());

        try (FileOutputStream out = new FileOutputStream(ffmpeg)) {
            out.write("broken".getBytes());
        }
        FfmpegHelper.prepareFfmpeg(app);
        assertEquals(md5, Md5Utils.getFileMd5(ffmpeg));

        assertTrue(ffmpeg.setLastModified(1000000000L));
        FfmpegHelper.prepareFfmpeg(app);
        assertEquals("a matching copy is not written again", 1000000000L, ffmpeg.lastModified());
    }
}
