package com.rennemex.bmoji.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BufferUtils {

    /**
     * A direct buffer in native byte order, as OpenGL reads it.
     */
    public static FloatBuffer createFloatBuffer(int size) {
        // Four bytes per float, so size counts floats: 16 floats take 64 bytes.
        return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
