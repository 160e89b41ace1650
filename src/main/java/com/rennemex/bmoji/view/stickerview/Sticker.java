package com.rennemex.bmoji.view.stickerview;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * An item shown in a StickerView, placed, scaled and turned by its matrix.
 */
public abstract class Sticker {
    private final Matrix matrix = new Matrix();
    /**
     * Counts the changes of the sticker's look; StickerView adds it into its operation seed.
     */
    protected int changes;
    /**
     * Set and cleared only by StickerView when it adds or removes the sticker.
     */
    boolean added;

    public Matrix getMatrix() {
        return matrix;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    protected abstract void drawContent(Canvas canvas);

    void draw(Canvas canvas) {
        // Save and restore keep this sticker's matrix from affecting the next one drawn.
        canvas.save();
        canvas.concat(matrix);
        drawContent(canvas);
        canvas.restore();
    }

    /**
     * Whether a point of the view lies on the sticker.
     */
    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        // If the matrix cannot be inverted, as when scaled to zero, inverse stays the identity and
        // the raw view point is tested.
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        // Edges count as inside; the test runs in the sticker's own unscaled, unturned space.
        return point[0] >= 0 && point[1] >= 0 && point[0] <= getWidth() && point[1] <= getHeight();
    }

    /**
     * The sticker's centre in view coordinates.
     */
    float[] getMappedCenter() {
        float[] center = {getWidth() / 2f, getHeight() / 2f};
        matrix.mapPoints(center);
        return center;
    }
}
