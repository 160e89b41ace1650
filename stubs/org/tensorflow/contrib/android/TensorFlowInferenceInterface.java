/*
 * Stand-in for TensorFlow's Android inference interface (its native engine does not load on the
 * JVM, and no emotion model is shipped). It holds no graph: every operation's output has the
 * emotion model's shape (batch, 7 classes), and fetch gives all-zero scores, so nothing is
 * recognised.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.util.Arrays;

public class TensorFlowInferenceInterface {
    private static final long[] OUTPUT_SHAPE = {-1, 7};

    public TensorFlowInferenceInterface(AssetManager assets, String model) {
    }

    public Graph graph() {
        return new Graph();
    }

    public void feed(String inputName, float[] values, long... dims) {
    }

    public void run(String[] outputNames) {
    }

    public void fetch(String outputName, float[] dst) {
        Arrays.fill(dst, 0f);
    }

    public void close() {
    }

    public static class Graph {
        public Operation operation(String name) {
            return new Operation();
        }
    }

    public static class Operation {
        public Output output(int index) {
            return new Output();
        }
    }

    public static class Output {
        public Shape shape() {
            return new Shape();
        }
    }

    public static class Shape {
        public long size(int dimension) {
            return OUTPUT_SHAPE[dimension];
        }
    }
}
