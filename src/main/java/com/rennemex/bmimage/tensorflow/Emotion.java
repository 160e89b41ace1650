package com.rennemex.bmimage.tensorflow;

/**
 * Enum to store the list of emotions we'll be classifying.
 * The order matches the output indices of the classifier.
 */
public enum Emotion {
    ANGRY, DISGUST, FEAR, HAPPY, SAD, SURPRISE, NEUTRAL;

    /**
     * Get an emotion by integral index.
     */
    public static Emotion fromInt(final int i) {
        // Valid indices are 0 through 6, matching the declaration order of the constants; any
        // other value throws rather than returning null.
        switch (i) {
            case 0:
                return ANGRY;
            case 1:
                return DISGUST;
            case 2:
                return FEAR;
            case 3:
                return HAPPY;
            case 4:
                return SAD;
            case 5:
                return SURPRISE;
            case 6:
                return NEUTRAL;
            default:
                throw new IllegalStateException(i + " is an unknown Emotion. ");
        }
    }
}
