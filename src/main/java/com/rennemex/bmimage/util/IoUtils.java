package com.rennemex.bmimage.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /**
     * Closes the stream if there is one, ignoring errors.
     */
    public static void closeQuietly(Closeable closeable) {
        // Null does nothing. An IOException from close is swallowed, but other exceptions still
        // propagate.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
