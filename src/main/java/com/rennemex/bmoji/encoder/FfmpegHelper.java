/*
 * Installs and runs a bundled ffmpeg binary. prepareFfmpeg copies the binary from raw resources
 * into the app's private bin directory and marks it executable when its MD5 differs from the
 * expected one. makeGif then runs it in two passes: one builds a palette from the frames, the
 * other encodes the GIF with it. Every command goes through runCommand, which runs in the private
 * imagecache directory, so relative file names such as palettegen.png land there.
 */
package com.rennemex.bmoji.encoder;

import android.content.Context;
import android.util.Log;

import com.rennemex.bmimage.gpuimage.gl.TextReader;
import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.common.statistic.StatisticSender;
import com.rennemex.bmoji.util.Logger;
import com.rennemex.bmoji.util.Md5Utils;
import com.rennemex.bmoji.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * 处理ffmpeg相关的文件操作
 */
public class FfmpegHelper {

    public static void prepareFfmpeg(Context mContext) {
        File mFile = new File(mContext.getDir("bin", Context.MODE_PRIVATE), "ffmpeg");
        String md5Expected = TextReader.readRawResource(mContext, R.raw.fffmpeg_md5);
        String md5Actual = Md5Utils.getFileMd5(mFile);
        Logger.debug("FFmpegController", "file md5 is " + md5Actual);
        // Only the expected hash is trimmed before comparison, and a null expected hash also
        // forces a copy.
        if ((md5Expected == null) || (!md5Expected.trim().equals(md5Actual))) {
            int isCopysuccess = 0;
            // Up to three attempts are made. An attempt counts as a success only when chmod exits
            // 0, so an I/O error or a failed chmod starts another full copy.
            for (int i = 0; (i < 3) && (isCopysuccess == 0); ++i) {
                FileOutputStream mFileOutputStream = null;
                InputStream mInputStream = null;
                try {
                    // Opening the stream truncates any existing file, so each attempt rewrites the
                    // binary from the start.
                    mFileOutputStream = new FileOutputStream(mFile);
                    mInputStream = mContext.getResources().openRawResource(R.raw.ffmpeg);
                    if (!mFile.exists()) mFile.createNewFile();
                    byte[] mBytes = new byte[1024];
                    int readBytesNum;
                    // Copies in 1024-byte chunks until read reports the end of the stream.
                    while ((readBytesNum = mInputStream.read(mBytes)) > 0) {
                        mFileOutputStream.write(mBytes, 0, readBytesNum);
                    }
                    // 755 gives the owner read, write and execute and gives others read and
                    // execute, which the later ProcessBuilder runs of the binary need.
                    Process mProcess = Runtime.getRuntime().exec("chmod 755 "
                            + mFile.getCanonicalPath());
                    int status = mProcess.waitFor();
                    if (status == 0) {
                        Log.e("FFmpegController", "change permission ok");
                        isCopysuccess = 1;
                    } else {
                        Log.e("FFmpegController", "change permission failed");
                        // Each failure path records a statistic event before the next attempt.
                        StatisticSender.recordEvent(100062);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    StatisticSender.recordEvent(100061);
                } catch (InterruptedException e) {
                    StatisticSender.recordEvent(100062);
                    e.printStackTrace();
                } finally {
                    // Both streams are closed on every attempt, whether it succeeded or threw.
                    if (mFileOutputStream != null) {
                        try {
                            mFileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (mInputStream != null) {
                        try {
                            mInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the full GIF path, or null when the encode pass exits non-zero. gifDirPath must
     * end with a separator, since the file name is appended directly.
     */
    public static String makeGif(String framePattern, String gifDirPath, String fileName, int maxFrames, int frameRate) throws IOException, InterruptedException {
        boolean paletteCreated = false;
        FileUtils.createDirectory(gifDirPath);
        // For gifDirPath /a/b/ and fileName x, this is /a/b/x.gif; any existing file at that path
        // is deleted first.
        String gifFullName = gifDirPath + fileName + ".gif";
        File outputFile = new File(gifFullName);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        // framePattern must contain '/', or substring(0, -1) throws.
        int postIndex = framePattern.lastIndexOf("/");
        String parentPath = framePattern.substring(0, postIndex);
        String filename = framePattern.substring(postIndex + 1);
        String smallFilename = parentPath + File.separator + "scaled_" + filename;
        List<String> cmd = new ArrayList<>();

        long scaleStartTime = System.currentTimeMillis();
        Logger.error("GifMaker", "it cost " + (System.currentTimeMillis() - scaleStartTime) + "to scale the images.");

        if (framePattern != null) {
            long startCreatePaletteTime = System.currentTimeMillis();
            // First pass: palettegen derives a colour palette from all frames and writes it to
            // palettegen.png in the cache directory, overwriting any old one.
            cmd.add(getBinDir() + "ffmpeg");
            cmd.add("-i");
            cmd.add(framePattern);
            cmd.add("-vf");
            cmd.add("palettegen");
            cmd.add("-y");
            cmd.add("palettegen.png");
            int retCode = runCommand(cmd);
            // A failed palette pass is not fatal; the encode pass then runs without a palette.
            if (retCode == 0) {
                paletteCreated = true;
            }
            // The list is reused for the second command.
            cmd.clear();
            Logger.error("GifMaker", "it cost " + (System.currentTimeMillis() - startCreatePaletteTime) + "to create the palette.");
        }

        long encodeStartTime = System.currentTimeMillis();
        cmd.add(getBinDir() + "ffmpeg");
        cmd.add("-framerate");
        // -framerate sits before -i, so it sets the rate at which the input frames are read; a
        // frameRate of 10 yields "-framerate 10".
        cmd.add(String.valueOf(frameRate));
        cmd.add("-i");
        cmd.add(framePattern);
        if (paletteCreated) {
            cmd.add("-i");
            cmd.add("palettegen.png");
        }
        // -vframes caps the output at maxFrames frames.
        cmd.add("-vframes");
        cmd.add(String.valueOf(maxFrames));
        if (paletteCreated) {
            cmd.add("-filter_complex");

            // Input 0 is the frame sequence and input 1 is the palette; paletteuse maps each frame
            // onto the palette with dithering off.
            cmd.add("[0:v][1:v] paletteuse=dither=none");
        }
        cmd.add("-y");
        cmd.add(gifFullName);
        int retCode = runCommand(cmd);
        if (retCode == 0) {
            Logger.error("GifMaker", "it cost " + (System.currentTimeMillis() - encodeStartTime) + "to make gif.");
        } else {
            return null;
        }
        return gifFullName;
    }

    /**
     * This is the same directory prepareFfmpeg copies the binary into.
     */
    private static String getBinDir() {
        return BMojiApp.instance
                .getDir("bin", Context.MODE_PRIVATE) + File.separator;
    }

    public static String getCacheDir() {
        return BMojiApp.instance.getDir("imagecache", Context.MODE_PRIVATE).getAbsolutePath();
    }

    //运行shell命令
    public static int runCommand(List<String> command)
            throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // getDir creates the directory if needed. Setting it as the working directory makes
        // relative names like palettegen.png resolve under imagecache.
        String imagesPath = getCacheDir();
        FileUtils.createDirectory(imagesPath);
        processBuilder.directory(new File(imagesPath));
        // stderr is merged into stdout, so one read loop drains both streams.
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        // ffmpeg's log is read to its end and the pipes closed: a full pipe would stall ffmpeg.
        try (InputStream log = process.getInputStream();
             OutputStream input = process.getOutputStream()) {
            while (log.read() != -1) {
            }
        }

        // Returns ffmpeg's exit code, and makeGif treats 0 as success.
        int ret = process.waitFor();
        Logger.error("FFmpegController", "exit value is " + ret);
        return ret;
    }

}
