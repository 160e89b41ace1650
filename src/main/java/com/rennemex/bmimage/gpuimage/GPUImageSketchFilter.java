package com.rennemex.bmimage.gpuimage;

import android.opengl.GLES20;

/**
 * Pencil sketch: dark lines where the Sobel edge strength of the luminance is high, white elsewhere.
 */
public class GPUImageSketchFilter extends GPUImageFilter {
    /**
     * Luminance uses weights 0.2125, 0.7154, 0.0721. h and v are the Sobel gradients, and output
     * is 1 minus their length. A flat area gives 0 and draws white. A black-to-white edge gives h
     * = 4, v = 0 and output -3, which is stored as black.
     */
    private static final String SKETCH_FRAGMENT_SHADER = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float texelWidth;\n" +
            "uniform highp float texelHeight;\n" +
            "float lum(vec2 offset)\n" +
            "{\n" +
            "    return dot(texture2D(inputImageTexture, textureCoordinate + offset * vec2(texelWidth, texelHeight)).rgb, vec3(0.2125, 0.7154, 0.0721));\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    float tl = lum(vec2(-1.0, -1.0)); float t = lum(vec2(0.0, -1.0)); float tr = lum(vec2(1.0, -1.0));\n" +
            "    float l = lum(vec2(-1.0, 0.0)); float r = lum(vec2(1.0, 0.0));\n" +
            "    float bl = lum(vec2(-1.0, 1.0)); float b = lum(vec2(0.0, 1.0)); float br = lum(vec2(1.0, 1.0));\n" +
            "    float h = -tl - 2.0 * l - bl + tr + 2.0 * r + br;\n" +
            "    float v = -bl - 2.0 * b - br + tl + 2.0 * t + tr;\n" +
            "    gl_FragColor = vec4(vec3(1.0 - length(vec2(h, v))), 1.0);\n" +
            "}";

    private int texelWidthLocation;
    private int texelHeightLocation;

    public GPUImageSketchFilter() {
        super(NO_FILTER_VERTEX_SHADER, SKETCH_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Read after super.onInit has linked the program.
        texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
        texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // One texel in texture coordinates; for an output 1080 wide this is 1/1080. It relies on
        // onInit having run first, as the renderer does, so the locations are set.
        setFloat(texelWidthLocation, 1.0f / width);
        setFloat(texelHeightLocation, 1.0f / height);
    }
}
