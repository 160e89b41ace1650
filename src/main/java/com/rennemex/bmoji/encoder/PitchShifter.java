package com.rennemex.bmoji.encoder;

/**
 * Shifts the pitch of 16-bit PCM by a number of semitones and keeps its length: the input runs
 * through a delay line read by two heads at the shifted rate, half a window apart, whose outputs
 * are cross-faded so each head is silent while it jumps back.
 */
class PitchShifter {
    private static final int WINDOW = 2048;

    private final float[] delayLine = new float[WINDOW];
    private int writePos;
    private float delay;
    private volatile float ratio = 1f;

    void setPitch(float semitones) {
        // Example: +12 semitones gives a ratio of 2, -12 gives 0.5.
        ratio = (float) Math.pow(2, semitones / 12.0);
    }

    /** Replaces the first n samples of pcm with their shifted form. */
    void process(short[] pcm, int n) {
        float r = ratio;
        // With no shift the samples pass through and the delay line is not fed.
        if (r == 1f) {
            return;
        }
        for (int i = 0; i < n; i++) {
            delayLine[writePos] = pcm[i];
            // The delay shrinks by (r - 1) each sample, so the heads read r samples per sample.
            delay -= r - 1f;
            if (delay < 0) {
                delay += WINDOW;
            } else if (delay >= WINDOW) {
                delay -= WINDOW;
            }
            float other = delay + WINDOW / 2f;
            if (other >= WINDOW) {
                other -= WINDOW;
            }
            float out = read(delay) * fade(delay) + read(other) * fade(other);
            // Clamped to the 16-bit range, since the cross-faded sum can go past it.
            pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(out)));
            // WINDOW is 2048, about 46 ms at 44100 Hz.
            writePos = (writePos + 1) % WINDOW;
        }
    }

    private float read(float d) {
        // Reads d samples behind the write position, wrapping round the line.
        float pos = writePos - d;
        if (pos < 0) {
            pos += WINDOW;
        }
        int i0 = (int) pos % WINDOW;
        int i1 = (i0 + 1) % WINDOW;
        // Linear interpolation between the two neighbouring samples for a fractional delay.
        float frac = pos - (int) pos;
        return delayLine[i0] * (1 - frac) + delayLine[i1] * frac;
    }

    /** Triangle window: 0 at the jump, 1 half a window away; two heads always sum to 1. */
    private static float fade(float d) {
        // Example: d of 0 gives 0 and d of 1024 gives 1.
        return 1f - Math.abs(2f * d / WINDOW - 1f);
    }
}
