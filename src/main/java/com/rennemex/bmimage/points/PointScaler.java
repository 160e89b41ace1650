package com.rennemex.bmimage.points;

import android.graphics.PointF;

public class PointScaler {

    /**
     * Converts pixel coordinates in place to 0..1 texture space, so x=360 with width 720 becomes
     * 0.5.
     */
    public static void scale(PointF[] facePoints, int textureWidth, int textureHeight) {
        for (int i = 0; i < facePoints.length; i++) {
            facePoints[i].x /= textureWidth;
            facePoints[i].y /= textureHeight;
        }
    }
}
