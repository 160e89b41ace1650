/*
 * Stand-in for TensorFlow's Android inference interface (its native engine does not load on the
 * JVM, and no emotion model is shipped). Its graph holds no operations: every operation's output
 * has the emotion model's shape (batch, 7 classes), and fetch gives all-zero scores, so nothing
 * is recognised.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import org.tensorflow.Graph;

import java.util.Arrays;

public class TensorFlowInferenceInterface {
    private final Graph graph = new Graph();

    /**
     * Loads nothing, where TensorFlow's throws on a missing model.
     */
    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
    }

    public Graph graph() {
        return graph;
    }

    public void feed(String inputName, float[] src, long... dims) {
    }

    public void run(String[] outputNames) {
    }

    public void fetch(String outputName, float[] dst) {
        Arrays.fill(dst, 0f);
    }

    public void close() {
    }
}
