package com.rennemex.bmimage.gpuimage;

/**
 * Rotation of the input image on the output quad.
 */
public enum Rotation {
    /**
     * The only value; GpuFilterRenderer starts with it, unflipped.
     */
    NORMAL
}
