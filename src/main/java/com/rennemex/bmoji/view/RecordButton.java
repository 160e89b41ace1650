/*
 * A circular record button that starts recording when a touch is released, draws an elapsed-time
 * arc while recording, and stops on the next release or once the maximum duration passes. A
 * Handler message loop re-reads the wall clock, stores the elapsed milliseconds in progress and
 * redraws; stopRecording, reset and detaching cancel that loop. State goes from IDLE to RECORDING
 * on start, and from RECORDING to END_RECORD on stop, which reports the length to the listener;
 * reset forces IDLE. Touches are ignored until setTouchable(true) is called.
 */
package com.rennemex.bmoji.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rennemex.bmoji.R;
import com.rennemex.bmoji.util.DisplayUtils;

public class RecordButton extends View {

    /**
     * Callbacks for the recording lifecycle. canStartRecording is asked only on a touch release
     * while not recording, so it gates touch starts but not direct startRecording calls.
     */
    public interface Listener {
        void onRecordStart();
        void onRecordFinished(long length);
        void onRecordReset();
        boolean canStartRecording();
    }

    /**
     * The what code of the self-rescheduling progress message, which removeMessages uses to cancel
     * the loop.
     */
    private static final int PROGRESS_UPDATE = 291;
    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;
    /**
     * This state is drawn like idle, and startRecording accepts it, so a new recording can begin
     * without a reset.
     */
    private static final int STATE_END_RECORD = 2;

    /**
     * Starts false, so onTouchEvent returns false and ignores all touches until
     * setTouchable(true).
     */
    private boolean touchable;
    private Listener listener;
    /**
     * lastStartTime serves only the 1.5 s debounce, while recordStartTime is the origin for
     * progress and for the reported length.
     */
    private long lastStartTime;
    private long recordStartTime;

    private RectF arcRect = new RectF();

    /**
     * Elapsed milliseconds while recording, measured against maxDuration (60000 ms); 480 is stored
     * whenever not recording, and the arc is drawn only while recording.
     */
    private float progress;
    private float maxDuration;
    private int state;
    private Paint fillPaint;
    private Paint strokePaint;
    private Paint centerPaint;

    private int progressColor;
    private int progressTipsColor;
    private int centerX, centerY;
    private int outerRadius;
    private int innerRadius;

    // Updates the progress roughly every 16 ms until the maximum duration is reached.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progress = System.currentTimeMillis() - recordStartTime;
            invalidate();
            // At or past 60000 ms the loop ends, because stopRecording removes pending messages
            // and no new one is posted.
            if (progress >= (maxDuration)) {
                stopRecording();
            } else {
                Message message = Message.obtain();
                message.what = PROGRESS_UPDATE;
                sendMessageDelayed(message, 16);
            }
        }
    };

    public RecordButton(Context context) {
        super(context);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.default_bg_color));
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 6.0f));

        centerPaint = new Paint();
        centerPaint.setColor(ContextCompat.getColor(context, R.color.center_circle_color));
        centerPaint.setAntiAlias(true);
        progressTipsColor = ContextCompat.getColor(context, R.color.current_progress_tips_color);
        progressColor = ContextCompat.getColor(context, R.color.current_progress_color);
        progress = 480.0f;
        maxDuration = 60000.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        // Top padding is used for both radii; for example, width 200 and padding 10 give inner
        // (100 / 2.5) - 10 = 30 and outer 100 - 10 = 90.
        innerRadius = (int) ((((float) (getWidth() / 2)) / 2.5f)) - (int) getPaddingTop();
        outerRadius = (getWidth() / 2) - (int) getPaddingTop();

        // The arc radius depends only on screen density, roughly 30 dp + 5 dp, so the arc does not
        // scale with the view's size.
        float arcRadius = (DisplayUtils.dpToPx(getContext(), 60.0f) / 2) +
                DisplayUtils.dpToPx(getContext(), 5.0f);
        arcRect.set(centerX - arcRadius, centerY - arcRadius,
                centerX + arcRadius, centerY + arcRadius);

        if (state == STATE_RECORDING) {
            drawRecording(canvas);
        } else {
            drawIdle(canvas);
        }
    }

    private void drawRecording(Canvas canvas) {
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.default_bg_color));
        canvas.drawCircle(centerX, centerY, outerRadius, fillPaint);
        strokePaint.setColor(progressTipsColor);

        // The sweep runs clockwise from 270 degrees, which is the top; for example, progress 15000
        // of 60000 gives 90 degrees.
        float sweepAngle = 360 * (progress / maxDuration);
        strokePaint.setColor(progressColor);
        canvas.drawArc(arcRect, 270.0f, sweepAngle, false, strokePaint);
        // The centre disc is drawn last, on top of the background and the arc.
        canvas.drawCircle(centerX, centerY, innerRadius, centerPaint);
    }

    private void drawIdle(Canvas canvas) {
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.default_bg_color));
        canvas.drawCircle(centerX, centerY, outerRadius, fillPaint);
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        // Idle shows three concentric discs: the background at outerRadius, white at 80%, and the
        // centre colour at 72% (0.8 × 0.9); an outer radius of 90 gives 72 and 64.8.
        canvas.drawCircle(centerX, centerY, outerRadius * 0.8f, fillPaint);
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.center_circle_color_normal));
        canvas.drawCircle(centerX, centerY, outerRadius * 0.8f * 0.9f, fillPaint);
    }

    public boolean isRecording() {
        return state == STATE_RECORDING;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A release while idle or ended starts recording only if a listener exists and
                // allows it, and a release while recording stops it. Returning true keeps the rest
                // of the gesture coming here.
                if (listener != null && listener.canStartRecording() &&
                        STATE_RECORDING != state) {
                    startRecording();
                    invalidate();
                } else if (STATE_RECORDING == state) {
                    stopRecording();
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Unlike stopRecording, this never calls onRecordFinished, and it calls onRecordReset even
     * when nothing was recording.
     */
    public void reset() {
        state = STATE_IDLE;
        progress = 480.0f;
        handler.removeMessages(PROGRESS_UPDATE);
        invalidate();
        if (listener != null) {
            listener.onRecordReset();
        }
    }

    /**
     * Called from a touch release and from the progress loop at maximum duration; the length is
     * re-read from the clock, so it can slightly exceed maxDuration.
     */
    private void stopRecording() {
        if (state == STATE_RECORDING) {
            if (listener != null) {
                listener.onRecordFinished(System.currentTimeMillis() - recordStartTime);
            }
            state = STATE_END_RECORD;
        } else if (state == STATE_END_RECORD) {
            state = STATE_IDLE;
        }
        progress = 480.0f;
        handler.removeMessages(PROGRESS_UPDATE);
        invalidate();
    }

    public void startRecording() {
        // Ignore repeated starts within 1.5 seconds.
        if (state == STATE_RECORDING ||
                System.currentTimeMillis() - lastStartTime < 1500) {
            return;
        }
        // The window is measured from the previous start, so stopping and then tapping start again
        // within 1.5 s of that start is ignored.
        lastStartTime = System.currentTimeMillis();
        state = STATE_RECORDING;
        progress = 0;
        recordStartTime = System.currentTimeMillis();
        Message message = Message.obtain();
        message.what = PROGRESS_UPDATE;
        // The first update is sent at once, and each later one is posted by handleMessage.
        handler.sendMessage(message);
        if (listener != null) {
            listener.onRecordStart();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the progress loop so no further redraws are posted after the view leaves its
        // window.
        handler.removeMessages(PROGRESS_UPDATE);
    }

}
