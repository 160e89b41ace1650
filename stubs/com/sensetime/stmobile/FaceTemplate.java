package com.sensetime.stmobile;

import com.sensetime.stmobile.model.STMobile106;
import com.sensetime.stmobile.model.STPoint;

import java.util.Arrays;

/**
 * Part of the stand-in of the licensed native face SDK: finds the skin-coloured region of an image,
 * measures its roll and lays a fixed 106-point face template on it, turned by that roll.
 */
class FaceTemplate {
    /** Template in units of the face box: 0-32 contour, 33-42 brows, 43-51 nose, 52-63 eyes,
     * 64-71 lower brows, 72-77 eye top/bottom/centre, 78-83 nose sides, 84-103 mouth, 104-105
     * pupils. */
    private static final float[][] TEMPLATE = build();

    private static float[][] build() {
        float[][] p = new float[106][];
        for (int i = 0; i < 33; i++) {
            double t = Math.PI * i / 32;
            p[i] = pt(0.5 - 0.5 * Math.cos(t), 0.35 + 0.65 * Math.sin(t));
        }
        for (int i = 0; i < 5; i++) {
            p[33 + i] = pt(0.12 + 0.07 * i, 0.27 - 0.04 * Math.sin(Math.PI * i / 4));
            p[42 - i] = mirror(p[33 + i]);
        }
        for (int i = 0; i < 4; i++) {
            p[43 + i] = pt(0.5, 0.40 + 0.06 * i);
            p[64 + i] = pt(0.17 + 0.07 * i, 0.29);
            p[71 - i] = mirror(p[64 + i]);
        }
        for (int i = 0; i < 5; i++) {
            p[47 + i] = pt(0.42 + 0.04 * i, 0.64 + 0.02 * Math.sin(Math.PI * i / 4));
        }
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * i / 3;
            p[52 + i] = pt(0.31 - 0.09 * Math.cos(a), 0.40 - 0.035 * Math.sin(a));
            p[58 + i] = mirror(p[52 + i]);
        }
        p[72] = pt(0.31, 0.365);
        p[73] = pt(0.31, 0.435);
        p[74] = pt(0.31, 0.40);
        for (int i = 0; i < 3; i++) {
            p[75 + i] = mirror(p[72 + i]);
            p[78 + 2 * i] = pt(0.44 - 0.02 * i, 0.47 + 0.08 * i);
            p[79 + 2 * i] = mirror(p[78 + 2 * i]);
        }
        for (int i = 0; i < 12; i++) {
            double a = Math.PI * i / 6;
            p[84 + i] = pt(0.5 - 0.16 * Math.cos(a), 0.78 - 0.06 * Math.sin(a));
        }
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * i / 4;
            p[96 + i] = pt(0.5 - 0.11 * Math.cos(a), 0.78 - 0.025 * Math.sin(a));
        }
        p[104] = p[74];
        p[105] = p[77];
        return p;
    }

    private static float[] pt(double x, double y) {
        return new float[] { (float) x, (float) y };
    }

    private static float[] mirror(float[] p) {
        return new float[] { 1 - p[0], p[1] };
    }

    /** Skin by its chroma (YCbCr), the usual ranges for all skin tones. */
    static boolean isSkin(int y, int cb, int cr) {
        return y > 40 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }

    static boolean isSkinRgb(int r, int g, int b) {
        int y = (int) (0.299 * r + 0.587 * g + 0.114 * b);
        int cb = (int) (128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
        int cr = (int) (128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
        return isSkin(y, cb, cr);
    }

    /**
     * The face is the skin region. Its roll is the tilt of the region's long axis from upright,
     * from its second moments (degrees, positive clockwise in the image; 0 for a round region);
     * its box is the extent of the skin pixels along the axes turned by the roll, with the outer
     * 1% of them on each side left out, and the template is laid on that box turned with it. Less
     * skin than 1% of the image is no face: null.
     */
    static STMobile106 locate(boolean[] skin, int width, int height, int id) {
        int total = 0;
        double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (skin[y * width + x]) {
                    total++;
                    sx += x;
                    sy += y;
                    sxx += (double) x * x;
                    syy += (double) y * y;
                    sxy += (double) x * y;
                }
            }
        }
        if (total == 0 || total < width * height / 100) {
            return null;
        }
        double mx = sx / total, my = sy / total;
        double vx = sxx / total - mx * mx, vy = syy / total - my * my, cxy = sxy / total - mx * my;
        // A region rounder than about 1.1 : 1 shows no tilt.
        double roll = Math.hypot(vy - vx, 2 * cxy) < 0.1 * (vx + vy) ? 0
                : 0.5 * Math.atan2(-2 * cxy, vy - vx);
        float cos = (float) Math.cos(roll), sin = (float) Math.sin(roll);
        float[] us = new float[total], vs = new float[total];
        for (int i = 0, k = 0; i < skin.length; i++) {
            if (skin[i]) {
                int x = i % width, y = i / width;
                us[k] = x * cos + y * sin;
                vs[k++] = y * cos - x * sin;
            }
        }
        Arrays.sort(us);
        Arrays.sort(vs);
        int trim = total / 100;
        float left = us[trim], right = us[total - 1 - trim] + 1;
        float top = vs[trim], bottom = vs[total - 1 - trim] + 1;
        STPoint[] points = new STPoint[106];
        for (int i = 0; i < 106; i++) {
            float u = left + TEMPLATE[i][0] * (right - left);
            float v = top + TEMPLATE[i][1] * (bottom - top);
            points[i] = new STPoint(u * cos - v * sin, u * sin + v * cos);
        }
        STMobile106 face = new STMobile106(points, id);
        face.setRoll((float) Math.toDegrees(roll));
        return face;
    }
}
