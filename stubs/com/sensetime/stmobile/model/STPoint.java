package com.sensetime.stmobile.model;

/**
 * Stand-in of the licensed native face SDK: one landmark in image pixels.
 */
public class STPoint {
    private final float x;
    private final float y;

    public STPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
