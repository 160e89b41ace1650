package com.rennemex.bmimage.stickerfilter;

import android.graphics.PointF;
import android.opengl.GLES30;

import com.rennemex.bmimage.gpuimage.ImageFilter;

/**
 * Passes 106 face landmark points to the shader as uniforms location0..location105, plus time and
 * threshold.
 */
public class LandmarkFilter extends ImageFilter
        implements TimedStickerFilter {

    private int time;
    private int timeLocation;

    private int[] locationHandles;

    private int thresholdLocation;

    private PointF[] landmarks;

    public LandmarkFilter(PointF[] facePoints, int time, String vertex, String fragment) {
        super(vertex, fragment);
        this.time = time;
        this.landmarks = facePoints;
    }

    @Override
    public void onInit() {
        super.onInit();

        // One uniform per face landmark point (106 points)
        locationHandles = new int[106];

        for (int i = 0; i < 106; i++) {
            locationHandles[i] = GLES30.glGetUniformLocation(getProgram(), String.format("location%d", i));
        }

        timeLocation = GLES30.glGetUniformLocation(getProgram(), "iGlobalTime");
        thresholdLocation = GLES30.glGetUniformLocation(getProgram(), "threshold");
    }

    /**
     * Uniform handles exist only after onInit, so landmarks are pushed here, and a null
     * constructor array throws at this point.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();

        setLandmarks(landmarks);
        setThreshold(1);
    }

    /**
     * Requires exactly 106 points. Must not run before onInit has filled locationHandles.
     */
    public void setLandmarks(PointF[] landmarks) {
        if (landmarks == null || landmarks.length != 106) {
            throw new IllegalArgumentException("face array is illegal");
        }

        this.landmarks = landmarks;
        for (int i = 0; i < 106; i++) {
            setPoint(locationHandles[i], landmarks[i]);
        }
    }

    public void setThreshold(float threshold) {
        setFloat(thresholdLocation, threshold);
    }

    @Override
    public void setTime(int time) {
        this.time = time;
        // Milliseconds to shader seconds: 1500 becomes 1.5.
        setFloat(timeLocation, this.time / 1000f);
    }
}
