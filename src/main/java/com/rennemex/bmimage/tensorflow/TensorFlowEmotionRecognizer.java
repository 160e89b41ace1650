/*
 * Classifies a bitmap into Emotion values by running a TensorFlow graph loaded from the asset
 * "emotion.pb". create builds the only kind of instance, reads the class count from the output
 * node's shape and sizes a score buffer once. recognizeImage turns the bitmap into normalised
 * grayscale, feeds it as a 1×H×W×1 tensor, runs the graph and fetches into that buffer. It then
 * returns up to three positive-scoring emotions, highest confidence first. Each call overwrites
 * the shared score buffer, and close frees the inference interface.
 */
package com.rennemex.bmimage.tensorflow;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.rennemex.bmimage.util.Logger;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * EmotionRecognizer implementation object for processing and reading in a
 * Tensorflow-trained model.
 */
public class TensorFlowEmotionRecognizer implements EmotionRecognizer {
    private static final String TAG = TensorFlowEmotionRecognizer.class.getSimpleName();
    private String inputName;
    private String outputName;

    /**
     * Internal TF objects
     */
    private TensorFlowInferenceInterface inferenceInterface;
    /**
     * Sized once in create to the output layer's class count and overwritten by every
     * recognizeImage call; each Recognition keeps its own boxed copy of a score.
     */
    private float[] scores;
    /**
     * The run call takes an array of node names, so the single output name is wrapped once here
     * rather than on every call.
     */
    private String[] outputNames;

    /**
     * Private so that instances come only from create, which fills every field before returning.
     */
    private TensorFlowEmotionRecognizer() {
    }

    /**
     * Create a new Tensorflow recognizer.
     * <p>
     * inputName: "input_1", outputName: "k2tfout_0"
     */
    public static EmotionRecognizer create(AssetManager assetManager) {
        TensorFlowEmotionRecognizer c = new TensorFlowEmotionRecognizer();
        c.inputName = "input_1";

        c.outputName = "k2tfout_0";

        // After loading the graph, the class count is taken from dimension 1 of the output node's
        // shape. For example, a [batch, 7] output gives 7, matching the seven indices fromInt
        // accepts; a larger count would make fromInt throw for any extra index with a positive
        // score.
        c.inferenceInterface = new TensorFlowInferenceInterface(assetManager, "emotion.pb");
        // Pre-allocate buffers.

        int classCount = (int) c.inferenceInterface.graph().operation(c.outputName).output(0).shape().size(1);
        Log.i(TAG, "Read output layer size is " + classCount);
        c.outputNames = new String[]{c.outputName};
        c.scores = new float[classCount];


        return c;
    }

    @SuppressLint("NewApi")
    @Override
    public List<Recognition> recognizeImage(final Bitmap bitmap) {

        Logger.logVerbose("recognizeImage");
        // The tensor uses the bitmap's own width and height; nothing here resizes the image.
        int W = bitmap.getWidth();
        int H = bitmap.getHeight();
        int[] intValues = new int[W * H];
        float[] floatValues = new float[W * H];
        Logger.logVerbose("preprocessBitmap");
        bitmap.getPixels(intValues, 0, W, 0, 0, W, H);
        // Convert the pixels to grayscale and normalize them to the range [-1, 1].
        for (int i = 0; i < H; ++i) {
            for (int j = 0; j < W; ++j) {
                final int val = intValues[i * W + j];
                // Weighted sum of the red, green and blue bytes, with alpha ignored. For example,
                // opaque pure red gives 255 × 0.3 = 76.5, truncated to 76.
                int gray = (int) (((val & 0x00FF0000) >> 16) * 0.3 +
                        ((val & 0x0000FF00) >> 8) * 0.59 + ((val & 0x000000FF)) * 0.11);
                // Maps gray 0..255 onto -1..1. Gray 0 gives -1 and 255 gives 1, while 76 gives
                // (0.298 - 0.5) × 2 ≈ -0.40.
                floatValues[i * W + j] = (float) ((gray / 255.0f - 0.5) * 2);

                intValues[i * W + j] = 0xFF000000 | (gray << 16) | (gray << 8) | (gray);
            }
        }
        Logger.logVerbose("end");

        Logger.logVerbose("fillNodeFloat");
        // The dimensions are batch 1, height, width and one channel. Row-major pixel order from
        // getPixels (index i * W + j) matches this layout.
        inferenceInterface.feed(inputName, floatValues, 1, H, W, 1);
        Logger.logVerbose("end");
        Logger.logVerbose("runInference");
        inferenceInterface.run(outputNames);
        Logger.logVerbose("end");
        Logger.logVerbose("readNodeFloat");
        // Copies the graph output into the preallocated scores array, one float per class.
        inferenceInterface.fetch(outputName, scores);
        Logger.logVerbose("end");

        // Find the best classifications.
        PriorityQueue<Recognition> pq =
                new PriorityQueue<>(
                        3,
                        new Comparator<Recognition>() {
                            @Override
                            public int compare(Recognition lhs, Recognition rhs) {
                                return compareRecognitions(lhs, rhs);
                            }

                            public int compareRecognitions(Recognition lhs, Recognition rhs) {
                                // The arguments are swapped so that higher confidence sorts first
                                // and the queue acts as a max-heap. The 3 passed above is only an
                                // initial capacity, not a limit.
                                return Float.compare(rhs.getConfidence(), lhs.getConfidence());
                            }
                        });
        // Only strictly positive scores are queued, so the result can hold fewer than three
        // entries or be empty.
        for (int i = 0; i < scores.length; ++i) {
            if (scores[i] > 0) {
                pq.add(
                        new Recognition(
                                i,
                                Emotion.fromInt(i),
                                scores[i],
                                null));
            }
        }
        final ArrayList<Recognition> recognitions = new ArrayList<>();
        // Polling drains the queue in descending confidence. For example, HAPPY 0.6, NEUTRAL 0.3,
        // SAD 0.1 and FEAR 0.05 return the first three in that order.
        int recognitionsSize = Math.min(pq.size(), 3);
        for (int i = 0; i < recognitionsSize; ++i) {
            recognitions.add(pq.poll());
        }
        Logger.logVerbose("end");
        return recognitions;
    }

    @Override
    public void close() {
        // Frees the inference interface that create opened.
        inferenceInterface.close();
    }
}
