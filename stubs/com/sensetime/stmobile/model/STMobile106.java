package com.sensetime.stmobile.model;

import android.graphics.PointF;

/**
 * Stand-in of the licensed native face SDK: one face with its 106 landmarks in image pixels.
 * The stand-in measures roll only: yaw and pitch are 0 unless set.
 */
public class STMobile106 {
    private STPoint[] points_array;
    private float[] visibility_array;
    private float yaw;
    private float pitch;
    private float roll;
    private float eye_dist;
    private int ID;

    public STMobile106(STPoint[] points, int id) {
        this.ID = id;
        setPoints_array(points);
    }

    /** A new array of new points on each call, so callers may scale them in place. */
    public PointF[] getFacePointsArray() {
        PointF[] result = new PointF[points_array.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new PointF(points_array[i].getX(), points_array[i].getY());
        }
        return result;
    }

    public STPoint[] getPoints_array() {
        return points_array;
    }

    /** Eye distance follows the eye centres, points 74 and 77. */
    public void setPoints_array(STPoint[] points) {
        this.points_array = points;
        this.visibility_array = new float[points.length];
        java.util.Arrays.fill(visibility_array, 1f);
        if (points.length > 77) {
            eye_dist = (float) Math.hypot(points[77].getX() - points[74].getX(),
                    points[77].getY() - points[74].getY());
        }
    }

    public float[] getVisibilityArray() {
        return visibility_array;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    public float getEye_dist() {
        return eye_dist;
    }

    public int getID() {
        return ID;
    }
}
