/*
 * Connects bitmaps and face data to the native Segment methods. Each call copies bitmap pixels
 * into byte arrays with toBytes and passes them, with the bitmap size and an ARGB_8888 config, to
 * native code that returns a Bitmap. createFaceMarkers also passes the face's points, split into x
 * and y arrays, and its yaw, pitch and roll.
 */
package com.rennemex.bmimage.segment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.rennemex.bmimage.points.PointScaler;
import com.sensetime.stmobile.model.STMobile106;

import java.nio.ByteBuffer;

public class FaceSegmenter {
    private Context context;

    public FaceSegmenter(Context context) {
        this.context = context;
    }

    public Bitmap createFaceMarkers(Bitmap target, STMobile106 face) {
        byte[] rgba = toBytes(target);

        int width = target.getWidth();
        int height = target.getHeight();

        PointF[] points = face.getFacePointsArray();
        PointScaler.scale(points, width, height);

        // The arrays always hold 106 entries. If the face gives fewer points, the rest stay 0.
        float[] px = new float[106];
        float[] py = new float[106];
        for (int i = 0; i < points.length; i++) {
            px[i] = points[i].x;
            py[i] = points[i].y;
        }
        float yaw = face.getYaw();
        float pitch = face.getPitch();
        float roll = face.getRoll();

        return Segment.segmentWatershedGetMarker(rgba, width, height, px, py, yaw,
                pitch, roll, Bitmap.Config.ARGB_8888);
    }

    public Bitmap composeBackground(Bitmap target, Bitmap body, Bitmap background) {
        byte[] bgColor = toBytes(background);
        byte[] fgColor = toBytes(body);
        byte[] rgba = toBytes(target);

        // The size is taken from body alone, so all three bitmaps are expected to share it.
        int width = body.getWidth();
        int height = body.getHeight();

        return Segment.compositionBackground(fgColor, bgColor, rgba, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The buffer size is rowBytes times height, so any row padding is copied too. A 100-pixel-wide
     * ARGB_8888 bitmap with no padding gives 400 bytes per row.
     */
    public byte[] toBytes(Bitmap bitmap){
        int bytes = bitmap.getRowBytes() * bitmap.getHeight();
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytes);
        bitmap.copyPixelsToBuffer(byteBuffer);
        return byteBuffer.array();
    }
}
