/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the primitive values of a model file; objects are not part of the stand-in's format. */
public class DataReader {
    private final DataInputStream in;
    private final int formatVersion;

    public DataReader(InputStream in, int formatVersion) {
        this.in = new DataInputStream(in);
        this.formatVersion = formatVersion;
    }

    public int getFormatVersion() { return formatVersion; }
    public float readFloat() throws IOException { return in.readFloat(); }
    public boolean readBoolean() throws IOException { return in.readBoolean(); }

    public float[] readFloatArray() throws IOException {
        float[] values = new float[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readFloat();
        }
        return values;
    }

    public Object readObject() throws IOException {
        throw new IOException("objects are not supported by the stand-in runtime");
    }
}
