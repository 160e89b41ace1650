package com.rennemex.bmoji.view.stickerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows stickers over the preview; one finger drags a sticker, two fingers zoom and turn it. The
 * divide line is the preview's bottom: a sticker whose centre is beyond it hovers the delete area,
 * and the listener is told on touch-up whether it was dropped there. Touches that start off every
 * sticker pass on to the views below.
 */
public class StickerView extends View {
    private final List<Sticker> stickers = new ArrayList<>();
    private final Matrix downMatrix = new Matrix();
    private final int touchSlop;
    private StickerListener listener;
    private int divideLine;
    private boolean locked;
    private boolean handlingEnabled = true;
    /**
     * Raised on add, remove and each gesture that moved; the stickers' own change counts are added
     * only when read.
     */
    private int operationSeed;
    private Sticker current;
    private float downX;
    private float downY;
    private float downDistance;
    private float downAngle;
    private boolean moved;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDivideLine(int divideLine) {
        this.divideLine = divideLine;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setHandlingEnabled(boolean enabled) {
        this.handlingEnabled = enabled;
    }

    public void setStickerListener(StickerListener listener) {
        this.listener = listener;
    }

    /**
     * Position 1 puts the sticker's centre in the middle of the area above the divide line.
     */
    public void addSticker(Sticker sticker, int position) {
        if (position == 1) {
            int areaHeight = divideLine > 0 ? divideLine : getHeight();
            sticker.getMatrix().setTranslate((getWidth() - sticker.getWidth()) / 2f, (areaHeight - sticker.getHeight()) / 2f);
        }
        stickers.add(sticker);
        // TextSticker.hasContent reads this flag.
        sticker.added = true;
        operationSeed++;
        if (listener != null) {
            listener.onStickerAdded(sticker);
        }
        invalidate();
    }

    public void removeSticker(Sticker sticker) {
        // Removing a sticker that is not shown does nothing and tells no one.
        if (stickers.remove(sticker)) {
            sticker.added = false;
            operationSeed++;
            if (listener != null) {
                listener.onStickerDeleted(sticker);
            }
            invalidate();
        }
    }

    /**
     * Grows with every edit of the stickers or of their look, so an unchanged state keeps its seed.
     */
    public int getOperationSeed() {
        int seed = operationSeed;
        for (Sticker sticker : stickers) {
            seed += sticker.changes;
        }
        return seed;
    }

    /**
     * The stickers alone, drawn on a transparent bitmap of the area above the divide line.
     */
    public Bitmap getBitmap() {
        // Capped at the view height in case the line lies below it; stickers past the area are cut
        // off.
        int height = divideLine > 0 ? Math.min(divideLine, getHeight()) : getHeight();
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
    }

    private boolean isOut(Sticker sticker) {
        // Without a divide line a sticker is never out.
        return divideLine > 0 && sticker.getMappedCenter()[1] > divideLine;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked or disabled every event goes to the views below.
        if (locked || !handlingEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = null;
                // Searched from the last added, which is drawn on top, so the topmost sticker
                // under the finger wins.
                for (int i = stickers.size() - 1; i >= 0 && current == null; i--) {
                    if (stickers.get(i).contains(event.getX(), event.getY())) {
                        current = stickers.get(i);
                    }
                }
                if (current == null) {
                    // Not claiming the down means this view gets nothing more of this gesture.
                    return false;
                }
                startGesture(event);
                moved = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                if (current != null) {
                    // The count still includes the finger going up, so 2 means a two-finger zoom
                    // has just ended.
                    if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2) {
                        if (listener != null) {
                            listener.onStickerZoomed(current);
                        }
                    }
                    // Restarting from the sticker's present matrix on every finger change keeps it
                    // from jumping.
                    startGesture(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    Matrix matrix = current.getMatrix();
                    // Each move rebuilds the matrix from the gesture start, so small errors do not
                    // add up.
                    matrix.set(downMatrix);
                    float dx = event.getX(0) - downX;
                    float dy = event.getY(0) - downY;
                    // The slop only decides whether this counts as a click; the sticker follows
                    // the finger even within it.
                    if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        moved = true;
                    }
                    // downDistance is 0 when the gesture began with one finger or two on the same
                    // spot, which would divide by zero.
                    if (event.getPointerCount() > 1 && downDistance > 0) {
                        float scale = distance(event) / downDistance;
                        // Scale and turn pivot on the anchor finger's start point, then everything
                        // follows that finger: fingers twice as far apart give scale 2.
                        matrix.postScale(scale, scale, downX, downY);
                        matrix.postRotate(angle(event) - downAngle, downX, downY);
                        moved = true;
                    }
                    matrix.postTranslate(dx, dy);
                    if (listener != null) {
                        // Told on every move, not only when the side changes.
                        listener.onStickerHover(current, isOut(current));
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current != null) {
                    Sticker sticker = current;
                    // Cleared first so the remaining events of this gesture are not claimed.
                    current = null;
                    if (moved) {
                        // Only gestures that moved change the seed, so a tap keeps it as it was.
                        operationSeed++;
                    }
                    if (listener != null) {
                        listener.onStickerTouchUp(sticker, isOut(sticker));
                        // A cancelled touch never counts as a click.
                        if (!moved && event.getActionMasked() == MotionEvent.ACTION_UP) {
                            listener.onStickerClicked(sticker);
                        }
                    }
                    invalidate();
                }
                return true;
            default:
                // Other actions are claimed only while a sticker is being handled.
                return current != null;
        }
    }

    /**
     * Takes the current matrix and pointers as the start of the drag, zoom or turn that follows.
     */
    private void startGesture(MotionEvent event) {
        // When the first finger lifts, the next one becomes the anchor, so the drag carries on
        // from a finger still down.
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        downX = event.getX(index);
        downY = event.getY(index);
        // The lifting finger is still in the event, so it is left out of the count.
        boolean twoFingers = event.getPointerCount() - (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 1 : 0) > 1;
        downDistance = twoFingers ? distance(event) : 0;
        downAngle = twoFingers ? angle(event) : 0;
        downMatrix.set(current.getMatrix());
    }

    private static float distance(MotionEvent event) {
        // Only the first two fingers count; a third is ignored.
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        // In degrees, as postRotate takes them; a jump across ±180 gives a difference near 360,
        // which turns the same.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    public interface StickerListener {
        void onStickerAdded(Sticker sticker);

        void onStickerClicked(Sticker sticker);

        @Deprecated
        void onStickerDeprecatedEvent(Sticker sticker);

        void onStickerDeleted(Sticker sticker);

        void onStickerZoomed(Sticker sticker);

        void onStickerFlipped(Sticker sticker);

        /**
         * isOut: the sticker was dropped beyond the divide line.
         */
        void onStickerTouchUp(Sticker sticker, boolean isOut);

        /**
         * current: the sticker hovers beyond the divide line now.
         */
        void onStickerHover(Sticker sticker, boolean current);
    }
}
