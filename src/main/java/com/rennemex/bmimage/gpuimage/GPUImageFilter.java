package com.rennemex.bmimage.gpuimage;

/**
 * A filter that draws its input unchanged unless given other shaders.
 */
public class GPUImageFilter extends ImageFilter {

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    /**
     * ImageFilter looks up position, inputTextureCoordinate and inputImageTexture by name in these
     * shaders.
     */
    public GPUImageFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
