package com.sensetime.stmobile;

import android.content.res.AssetManager;

import com.sensetime.stmobile.model.STMobile106;
import com.sensetime.stmobile.model.STMobileFaceAction;

/**
 * Stand-in of the licensed native face SDK's video face tracker. It needs no model: in each
 * NV21 frame the face is the skin-coloured region with a fixed 106-point template laid on it,
 * turned by the region's roll (the only pose it measures); a face keeps its ID while it is seen in
 * consecutive frames. No actions are recognised.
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
     * Tracks in an NV21 frame (format 3, the only one supported; orientation ignored),
     * landmarks in frame pixels. No instance or an unknown format gives null, no face an empty
     * array.
     */
    public STMobileFaceAction[] trackFaceAction(byte[] frame, int format, int width, int height,
            int orientation) {
        if (!created || format != FORMAT_NV21 || frame == null
                || frame.length < width * height * 3 / 2) {
            return null;
        }
        boolean[] skin = new boolean[width * height];
        for (int y = 0; y < height; y++) {
            int uv = width * height + (y / 2) * width;
            for (int x = 0; x < width; x++) {
                int v = uv + (x & ~1);
                skin[y * width + x] = FaceTemplate.isSkin(frame[y * width + x] & 0xff,
                        frame[v + 1] & 0xff, frame[v] & 0xff);
            }
        }
        int id = lastId >= 0 ? lastId : nextId;
        STMobile106 face = FaceTemplate.locate(skin, width, height, id);
        if (face == null) {
            lastId = -1;
            return new STMobileFaceAction[0];
        }
        if (lastId < 0) {
            nextId++;
        }
        lastId = id;
        return new STMobileFaceAction[] { new STMobileFaceAction(face) };
    }

    public void destroy() {
        created = false;
        lastId = -1;
    }
}
