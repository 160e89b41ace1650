package com.rennemex.bmimage.tensorflow;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * Emotion recognizer interface for analyzing inputs and producing Recognition objects.
 */
public interface EmotionRecognizer {


    /**
     * An immutable result returned by a EmotionRecognizer describing what was recognized.
     */
    public class Recognition {
        /**
         * A unique identifier for what has been recognized. Specific to the class, not the instance of
         * the object.
         */
        private final int index;

        /**
         * A location within the image analyzed.
         */
        private RectF location;

        /**
         * A sortable score for how good the recognition is relative to others. Higher should be better.
         */
        private final Float confidence;

        /**
         * The recognized emotion, if any.
         */
        private final Emotion emotion;

        /**
         * Location may be null; the TensorFlow recognizer always passes null because it classifies
         * the whole image.
         */
        public Recognition(final int index, final Emotion emotion, final Float confidence, final RectF location) {
            this.index = index;
            this.emotion = emotion;
            this.confidence = confidence;
            this.location = location;
        }

        public Emotion getEmotion() {
            return emotion;
        }

        public Float getConfidence() {
            return confidence;
        }

        @Override
        public String toString() {
            // Each part is appended with a trailing space and the result is trimmed, so absent
            // fields leave no gaps; e.g. index 3, HAPPY, 0.87 gives "[3] HAPPY (87.0%)".
            String resultString = "";

            resultString += "[" + index + "] ";

            if (emotion != null) {
                resultString += emotion + " ";
            }

            if (confidence != null) {
                // Confidence is a fraction in [0, 1]; multiplying by 100 prints a percentage with
                // one decimal place.
                resultString += String.format("(%.1f%%) ", confidence * 100.0f);
            }

            if (location != null) {
                resultString += location + " ";
            }

            return resultString.trim();
        }
    }


    /**
     * Recognize an image.
     */
    List<Recognition> recognizeImage(Bitmap bitmap);



    /**
     * Releases native resources; the recognizer must not be used afterwards.
     */
    void close();
}
