/* Stand-in for the model runtime jp.live2d (a renderer; not rebuilt): only what the project's runtime files call. */
package jp.live2d.io;

public interface V2Readable {
    void readV2(DataReader reader) throws Exception;
}
