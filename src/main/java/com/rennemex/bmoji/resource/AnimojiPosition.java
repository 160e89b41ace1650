/*
 * Holds an optional position and size, each a fraction of the screen, read from JSON, and turns
 * them into a pixel rectangle. computeRect starts from a square centred on the screen and replaces
 * only the values that were given. A value of -1 means not given; reset sets it, and optDouble in
 * parseExtra uses it as the fallback.
 */
package com.rennemex.bmoji.resource;

import android.graphics.Rect;

import org.json.JSONObject;

public class AnimojiPosition extends BmojiResource {
    private double relativeX, relativeY, relativeWidth, relativeHeight;

    @Override
    public void parseExtra(String rootDir, JSONObject json) {
        relativeX = json.optDouble("animojiX", -1);
        relativeY = json.optDouble("animojiY", -1);
        relativeWidth = json.optDouble("animojiWidth", -1);
        relativeHeight = json.optDouble("animojiHeight", -1);
    }

    public AnimojiPosition() {
        super();
        setType(2);
        reset();
    }

    public void reset() {
        relativeX = relativeY = relativeHeight = relativeWidth = -1;
    }

    /**
     * Example: on a 1080x1920 screen with a 600 square, left is 240 and top is 660. With only
     * relativeX 0.1 set, left becomes 108 and right 708, so the width is kept. Width and height
     * are applied after the origin, so they are measured from the moved left and top.
     */
    public Rect computeRect(int screenW, int screenH, int squareWidth) {
        Rect rect = new Rect(0, 0, 0, 0);
        int left = (screenW - squareWidth) / 2;
        int top = (screenH - squareWidth) / 2;
        rect.set(left, top, left + squareWidth, top + squareWidth);

        int w = rect.width();
        int h = rect.height();

        if (relativeX != -1) {
            rect.left = (int) (screenW * relativeX);
            rect.right = rect.left + w;
        }

        if (relativeY != -1) {
            rect.top = (int) (screenH * relativeY);
            rect.bottom = rect.top + h;
        }

        if (relativeWidth != -1) {
            rect.right = rect.left + (int) (screenW * relativeWidth);
        }

        if (relativeHeight != -1) {
            rect.bottom = rect.top + (int) (screenH * relativeHeight);
        }

        return rect;
    }
}
