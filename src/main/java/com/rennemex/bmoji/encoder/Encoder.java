package com.rennemex.bmoji.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * One track of a recording: a MediaCodec encoder whose output goes into the session's Muxer.
 * The encoder registers itself with the muxer when it is made.
 */
public abstract class Encoder {
    private static final long TIMEOUT_US = 10000;

    protected final Muxer muxer;
    protected final EncoderListener listener;
    protected MediaCodec codec;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int trackIndex = -1;
    private long lastPresentationTimeUs;

    protected Encoder(Muxer muxer, EncoderListener listener) {
        this.muxer = muxer;
        this.listener = listener;
        // Every encoder must be made before the first output format arrives, because the muxer
        // starts once tracks equal encoders.
        muxer.addEncoder(this);
    }

    /** Makes and configures the codec. */
    abstract void prepare() throws Exception;

    /** Starts taking input. */
    abstract void start();

    /** Ends the input; the muxer then drains the encoder to its end. */
    abstract void stop();

    void release() {
        if (codec != null) {
            try {
                // stop() may throw when the codec never started or failed; release still runs.
                codec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            codec.release();
            codec = null;
        }
    }

    /**
     * Moves all encoded output into the muxer. With endOfStream it waits for the codec's end
     * flag, giving up after about a second.
     */
    synchronized void drain(boolean endOfStream) {
        if (codec == null) {
            return;
        }
        int tries = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // 100 waits of 10 ms each give the roughly one second limit.
                if (!endOfStream || ++tries > 100) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                // The track index stays -1 until the format arrives, so earlier samples are not
                // written.
                trackIndex = muxer.addTrack(format);
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec data already went to the muxer with the output format.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0 && trackIndex >= 0
                        && bufferInfo.presentationTimeUs >= lastPresentationTimeUs) {
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    if (muxer.writeSampleData(trackIndex, data, bufferInfo)) {
                        // Advanced only on a real write, so samples dropped before the muxer
                        // starts do not hold back later ones.
                        lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                    }
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    public interface EncoderListener {
        void onEncoderStarted(Encoder encoder);

        void onEncoderStopped(Encoder encoder);

        void onEncoderError(Exception e);
    }
}
