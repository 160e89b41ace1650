/*
 * An ImageView that shows a source bitmap and, once a StickerFilterGroup is set, animates it by
 * rendering the filter through a GPU renderer into a frame buffer on every tick of a TickLoop.
 * Each frame is posted to the main thread for display. setImage stores the source, and
 * setStickerFilter builds the renderer and loop on first use, then posts setupRenderer to the
 * loop's handler to create the frame buffer and mark the view ready. start and stop only drive the
 * loop once ready; a start requested earlier is applied by setupRenderer. The lock guards the
 * pipeline objects and ready flag shared by UI calls and loop callbacks, and release destroys them
 * all.
 */
package com.rennemex.bmimage.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.rennemex.bmimage.gpuimage.GpuFilterRenderer;
import com.rennemex.bmimage.gpuimage.GpuFrameBuffer;
import com.rennemex.bmimage.gpuimage.Rotation;
import com.rennemex.bmimage.stickerfilter.StickerFilterGroup;
import com.rennemex.bmimage.timing.TickLoop;
import com.rennemex.bmimage.timing.TouchTimer;
import com.rennemex.bmimage.util.Logger;

public class FaceFilterImageView extends AppCompatImageView implements TickLoop.TickListener {

    /**
     * Guards renderer, frame buffer, filter, loop and ready, which are touched by UI calls and by
     * callbacks on the loop's handler.
     */
    private final Object lock = new Object();
    private TickLoop tickLoop;
    private GpuFrameBuffer frameBuffer;
    private GpuFilterRenderer renderer;
    private StickerFilterGroup stickerFilter;
    private Bitmap sourceBitmap;
    /**
     * Records what the caller asked for and can be true before the pipeline is ready.
     */
    private boolean started;
    /**
     * True only from a successful setupRenderer until release.
     */
    private boolean ready;

    private Handler mainHandler;
    private TouchTimer touchTimer;
    /**
     * Kept so that a filter set later receives the last threshold given, starting at 1.0.
     */
    private float morphThreshold = 1.0f;

    public FaceFilterImageView(Context context) {
        this(context, null);
    }

    public FaceFilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);

        // Frames are produced from the loop's callbacks, but setImageBitmap must run on the main
        // looper, so they are posted through this handler.
        mainHandler = new Handler(Looper.getMainLooper());
        touchTimer = new TouchTimer();
    }

    private void setupRenderer() {
        synchronized (lock) {
            // With no source, or a recycled one, setup stops without marking ready, so the loop
            // stays idle.
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                // The frame buffer matches the source bitmap's size.
                frameBuffer = new GpuFrameBuffer(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                frameBuffer.setRenderer(renderer);
                ready = true;
                // Restarts the animation clock so that filter time begins at zero once frames can
                // be drawn.
                touchTimer.reset();
            } else {
                return;
            }
        }
        // Applies a start that was requested before the pipeline became ready.
        if (started) {
            start();
        }
    }

    private void renderFilteredFrame(final TickLoop loop) {
        final Bitmap bitmap;
        synchronized (lock) {
            // Frames are skipped until both a filter and a ready frame buffer exist.
            if (stickerFilter == null || !ready) {
                return;
            }
            // Filter time comes from the touch timer, which is reset on setup and on every filter
            // change.
            stickerFilter.setTime(touchTimer.elapsedSinceTouch());
            bitmap = frameBuffer.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // These conditions are checked again when the post runs, because stop or release
                // may happen in between. Comparing loop with tickLoop drops frames from a loop
                // that was replaced or released, since tickLoop is null after release.
                if (started && ready && !bitmap.isRecycled() && loop.equals(tickLoop)) {
                    setImageBitmap(bitmap);
                }
            }
        });
    }

    public void start() {
        started = true;
        // Before ready, only the flag is recorded; setupRenderer starts the loop later.
        if (tickLoop != null && ready) {
            tickLoop.start();
        }
    }

    public void stop() {
        started = false;
        if (tickLoop != null && ready) {
            tickLoop.stop();
        }
    }

    /**
     * Replacing an image tears down the whole pipeline, including the sticker filter, so
     * setStickerFilter must be called again afterwards.
     */
    public void setImage(Bitmap source) {
        // Destroys the existing loop, renderer, frame buffer and filter before the new source is
        // kept.
        if (sourceBitmap != null) {
            release();
        }
        sourceBitmap = source;
        setImageBitmap(sourceBitmap);
    }

    public void setStickerFilter(StickerFilterGroup stickerFilter) {
        synchronized (lock) {
            this.stickerFilter = stickerFilter;
            // With an existing pipeline, only the filter is swapped, the tick rate matched to its
            // fps and the animation clock reset.
            if (renderer != null) {
                renderer.setFilter(this.stickerFilter);
                if (this.stickerFilter != null) {
                    tickLoop.setFrequency(this.stickerFilter.getFps());
                }
                touchTimer.reset();
            } else {
                // First use builds the renderer from sourceBitmap, so setImage must come first.
                // The frame buffer is then created by setupRenderer through the loop's handler.
                renderer = new GpuFilterRenderer(this.stickerFilter);
                renderer.setRotation(Rotation.NORMAL, false, true);
                renderer.setImageBitmap(sourceBitmap, false);
                tickLoop = new TickLoop(this);
                tickLoop.setFrequency(this.stickerFilter.getFps());
                tickLoop.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        setupRenderer();
                    }
                });
            }
            // A non-null filter gets the stored threshold; clearing the filter stops the loop and
            // shows the unfiltered source.
            if (this.stickerFilter != null) {
                this.stickerFilter.setThreshold(morphThreshold);
            } else {
                stop();
                setImageBitmap(sourceBitmap);
            }
        }
    }

    public void setMorphThreshold(float threshold) {
        // Stored even when no filter is set, so setStickerFilter can apply it later.
        this.morphThreshold = threshold;
        if (stickerFilter != null) {
            this.stickerFilter.setThreshold(threshold);
        }
    }

    /**
     * Stops the animation and shows the source while keeping the pipeline, so start resumes the
     * filtered frames.
     */
    public void restoreImage() {
        stop();
        setImageBitmap(sourceBitmap);
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.logDebug("onDetachedFromWindow");
        super.onDetachedFromWindow();
        // After detaching, setStickerFilter rebuilds the pipeline from the sourceBitmap that is
        // still held.
        release();
    }

    private void release() {
        synchronized (lock) {
            ready = false;
            if (tickLoop != null) {
                // Pending work on the loop's handler, including a queued setupRenderer, is removed
                // first so it cannot run against destroyed objects.
                tickLoop.getHandler().removeCallbacksAndMessages(null);
                tickLoop.release();
                tickLoop = null;
            }
            if (renderer != null) {
                renderer.destroy();
                renderer = null;
            }
            if (frameBuffer != null) {
                frameBuffer.destroy();
                frameBuffer = null;
            }
            if (stickerFilter != null) {
                stickerFilter.destroy();
                stickerFilter = null;
            }
        }
    }

    @Override
    public void onTick(TickLoop loop) {
        // Each tick renders and posts one frame for the loop that fired.
        renderFilteredFrame(loop);
    }
}
