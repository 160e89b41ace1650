package com.rennemex.bmoji.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

/**
 * Records the microphone with AudioRecord, shifts the pitch of the voice and encodes it as AAC,
 * one chunk per video frame, on its own thread.
 */
public class AudioEncoder extends Encoder {
    static final int SAMPLE_RATE = 44100;
    private static final long TIMEOUT_US = 10000;

    private final int samplesPerFrame;
    private final PitchShifter pitchShifter = new PitchShifter();
    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean recording;

    public AudioEncoder(Muxer muxer, int fps, Encoder.EncoderListener listener) {
        super(muxer, listener);
        // Example: 30 fps gives 1470 samples per chunk; fps of 0 or less counts as 1.
        samplesPerFrame = SAMPLE_RATE / Math.max(fps, 1);
        setPitch(muxer.pitch);
    }

    void setPitch(float semitones) {
        pitchShifter.setPitch(semitones);
    }

    @Override
    void prepare() throws Exception {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        // Two bytes per 16-bit mono sample, so one chunk fits one input buffer.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, samplesPerFrame * 2);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minSize, samplesPerFrame * 4));
        codec.start();
    }

    @Override
    void start() {
        recording = true;
        thread = new Thread("AudioEncoder") {
            @Override
            public void run() {
                record();
            }
        };
        thread.start();
    }

    private void record() {
        short[] pcm = new short[samplesPerFrame];
        long samples = 0;
        // Timestamps come from the sample count, not the clock: after 44100 samples the time is
        // exactly one second past startUs.
        long startUs = System.nanoTime() / 1000;
        try {
            audioRecord.startRecording();
            while (recording) {
                int n = audioRecord.read(pcm, 0, pcm.length);
                if (n > 0) {
                    pitchShifter.process(pcm, n);
                    queue(pcm, n, startUs + samples * 1000000L / SAMPLE_RATE, false);
                    samples += n;
                }
                // Output is moved on after every read so the codec keeps free input buffers.
                drain(false);
            }
            // An empty buffer carrying the end-of-stream flag is queued only after the loop, so it
            // is always the last input.
            queue(pcm, 0, startUs + samples * 1000000L / SAMPLE_RATE, true);
        } catch (Exception e) {
            listener.onEncoderError(e);
        } finally {
            // The recording thread owns the AudioRecord and frees it itself when it ends, also
            // after an error.
            audioRecord.stop();
            audioRecord.release();
        }
    }

    /** Hands n samples to the codec, split over as many input buffers as they need. */
    private void queue(short[] pcm, int n, long timeUs, boolean endOfStream) {
        int offset = 0;
        while (true) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            // With no free input buffer, output is drained to let the codec give one back.
            if (index < 0) {
                drain(false);
                continue;
            }
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffer.clear();
            int count = Math.min(n - offset, buffer.remaining() / 2);
            for (int i = 0; i < count; i++) {
                // Low byte first: 16-bit little-endian PCM.
                buffer.put((byte) pcm[offset + i]);
                buffer.put((byte) (pcm[offset + i] >> 8));
            }
            // A split chunk's later buffers get times moved on by the samples already queued.
            long ptsUs = timeUs + offset * 1000000L / SAMPLE_RATE;
            offset += count;
            boolean last = offset >= n;
            codec.queueInputBuffer(index, 0, count * 2, ptsUs,
                    endOfStream && last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            if (last) {
                return;
            }
        }
    }

    @Override
    void stop() {
        if (recording) {
            recording = false;
            try {
                // Waits until the end-of-stream buffer is queued, so the muxer's drain that
                // follows can see it.
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    void release() {
        super.release();
        // Only when the recording thread never ran; otherwise that thread has already freed the
        // AudioRecord.
        if (thread == null && audioRecord != null) {
            audioRecord.release();
        }
        audioRecord = null;
    }
}
