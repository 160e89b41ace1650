package com.rennemex.bmoji.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.util.StorageUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One recording session: an MP4 file in the app's video folder written by a MediaMuxer from the
 * encoders made for it. The file is started once every encoder has given its track.
 */
public class Muxer {
    private final List<Encoder> encoders = new ArrayList<>(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String outputPath;
    private MediaMuxer mediaMuxer;
    private int trackCount;
    private boolean muxerStarted;
    private boolean stopped;
    /**
     * Kept here so an AudioEncoder made after setPitch starts with the same shift.
     */
    float pitch;

    void addEncoder(Encoder encoder) {
        encoders.add(encoder);
    }

    public void prepare() throws Exception {
        File dir = StorageUtils.getExternalDir(BMojiApp.getInstance(), "video");
        // The file name is the current time in milliseconds.
        outputPath = new File(dir, System.currentTimeMillis() + ".mp4").getAbsolutePath();
        mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        for (Encoder encoder : encoders) {
            // All codecs are configured before any listener hears of the start.
            encoder.prepare();
        }
        for (final Encoder encoder : encoders) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    encoder.listener.onEncoderStarted(encoder);
                }
            });
        }
    }

    public void start() {
        for (Encoder encoder : encoders) {
            encoder.start();
        }
    }

    /**
     * Ends the input of every encoder and finishes the file on a worker thread; the listeners
     * hear onEncoderStopped on the main thread when the file is complete.
     */
    public void stop() {
        // Stop and release share one flag, so whichever comes first runs and the other does
        // nothing.
        if (!markStopped()) {
            return;
        }
        for (Encoder encoder : encoders) {
            // Ends input on this thread first; the audio stop blocks until its recording thread
            // has queued the end of stream.
            encoder.stop();
        }
        new Thread("MuxerStop") {
            @Override
            public void run() {
                Exception error = null;
                for (Encoder encoder : encoders) {
                    // Each encoder is drained to its end before it is released, so its last
                    // samples reach the file.
                    encoder.drain(true);
                    encoder.release();
                }
                try {
                    // A failure here is reported to every encoder's listener instead of
                    // onEncoderStopped.
                    finish();
                } catch (Exception e) {
                    error = e;
                }
                notifyStopped(error);
            }
        }.start();
    }

    /** True for the first stop or release of the session only. */
    private synchronized boolean markStopped() {
        boolean first = !stopped;
        stopped = true;
        return first;
    }

    private void notifyStopped(final Exception error) {
        for (final Encoder encoder : encoders) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (error != null) {
                        encoder.listener.onEncoderError(error);
                    } else {
                        encoder.listener.onEncoderStopped(encoder);
                    }
                }
            });
        }
    }

    private synchronized void finish() {
        if (mediaMuxer != null) {
            try {
                if (muxerStarted) {
                    // MediaMuxer throws on stop when it never started, so stop is skipped then.
                    mediaMuxer.stop();
                }
            } finally {
                // Released even when stop throws, so the file handle is never kept.
                mediaMuxer.release();
                mediaMuxer = null;
                muxerStarted = false;
            }
        }
    }

    /** Drops a session that is not needed any more, with its encoders. */
    public void release() {
        if (!markStopped()) {
            return;
        }
        // Encoders are not drained here, so output still in the codecs is lost.
        for (Encoder encoder : encoders) {
            encoder.stop();
            encoder.release();
        }
        finish();
    }

    public String getOutputPath() {
        return outputPath;
    }

    /** Pitch shift of the recorded voice in semitones; 0 keeps the voice as it is. */
    public void setPitch(float semitones) {
        pitch = semitones;
        for (Encoder encoder : encoders) {
            if (encoder instanceof AudioEncoder) {
                ((AudioEncoder) encoder).setPitch(semitones);
            }
        }
    }

    synchronized int addTrack(MediaFormat format) {
        int track = mediaMuxer.addTrack(format);
        // Example: with two encoders the second track starts the muxer.
        if (++trackCount == encoders.size()) {
            mediaMuxer.start();
            muxerStarted = true;
        }
        return track;
    }

    /** Samples that come before every track is known are dropped. */
    synchronized boolean writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!muxerStarted) {
            // Returning false keeps the encoder's last written time unchanged.
            return false;
        }
        mediaMuxer.writeSampleData(track, data, info);
        return true;
    }
}
