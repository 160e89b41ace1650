/*
 * Stand-in for TensorFlow's Shape, fixed to the emotion model's output: (batch, 7 classes), the
 * batch size unknown (-1).
 */
package org.tensorflow;

public final class Shape {
    private static final long[] EMOTION_OUTPUT = {-1, 7};

    public long size(int i) {
        return EMOTION_OUTPUT[i];
    }
}
