package com.sensetime.stmobile;

import android.content.res.AssetManager;

import com.sensetime.stmobile.model.STMobile106;
import com.sensetime.stmobile.model.STMobileFaceAction;
import com.sensetime.stmobile.model.STPoint;

/**
 * Stand-in of the licensed native face SDK's video face tracker. It needs no model: in each
 * NV21 frame turned upright the face is the skin-coloured region with a fixed 106-point template
 * laid on it, turned by the region's roll (the only pose it measures); a face keeps its ID while
 * it is seen in consecutive frames. No actions are recognised.
 */
public class STFaceTrackingNative {
    private static final int FORMAT_NV21 = 3;
    private boolean created;
    private int lastId = -1;
    private int nextId;

    /** Returns 0 when the instance is made; the model named is not read. */
    public int createInstanceFromAssetFile(int config, String modelName, AssetManager assets) {
        created = true;
        return 0;
    }

    /**
     * Tracks in an NV21 frame (format 3, the only one supported). The face is found upright in
     * the frame turned clockwise by orientation x 90 degrees; its roll is measured there and its
     * landmarks are given back in frame pixels. No instance or an unknown format gives null, no
     * face an empty array.
     */
    public STMobileFaceAction[] trackFaceAction(byte[] frame, int format, int width, int height,
            int orientation) {
        if (!created || format != FORMAT_NV21 || frame == null
                || frame.length < width * height * 3 / 2) {
            return null;
        }
        int turn = orientation & 3;
        int uprightWidth = turn % 2 == 0 ? width : height;
        int uprightHeight = turn % 2 == 0 ? height : width;
        boolean[] skin = new boolean[width * height];
        for (int y = 0; y < height; y++) {
            int uv = width * height + (y / 2) * width;
            for (int x = 0; x < width; x++) {
                int v = uv + (x & ~1);
                int ux = turn == 0 ? x : turn == 1 ? height - 1 - y : turn == 2 ? width - 1 - x : y;
                int uy = turn == 0 ? y : turn == 1 ? x : turn == 2 ? height - 1 - y : width - 1 - x;
                skin[uy * uprightWidth + ux] = FaceTemplate.isSkin(frame[y * width + x] & 0xff,
                        frame[v + 1] & 0xff, frame[v] & 0xff);
            }
        }
        int id = lastId >= 0 ? lastId : nextId;
        STMobile106 face = FaceTemplate.locate(skin, uprightWidth, uprightHeight, id);
        if (face == null) {
            lastId = -1;
            return new STMobileFaceAction[0];
        }
        if (lastId < 0) {
            nextId++;
        }
        lastId = id;
        STPoint[] points = face.getPoints_array();
        for (int i = 0; i < points.length; i++) {
            float u = points[i].getX(), v = points[i].getY();
            points[i] = turn == 0 ? points[i] : turn == 1 ? new STPoint(v, height - u)
                    : turn == 2 ? new STPoint(width - u, height - v) : new STPoint(width - v, u);
        }
        face.setPoints_array(points);
        return new STMobileFaceAction[] { new STMobileFaceAction(face) };
    }

    public void destroy() {
        created = false;
        lastId = -1;
    }
}
