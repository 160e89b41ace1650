package com.rennemex.bmoji.glutils;

/**
 * State shared by the GL renderers.
 */
public class GlRenderFlags {
    /** Set once a frame has gone to the video encoder. */
    public static volatile boolean encoderActive;
}
