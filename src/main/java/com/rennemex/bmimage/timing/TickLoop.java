/*
 * Calls a listener repeatedly on its own handler thread at a set rate. start posts a tick message,
 * and each handled tick calls onTick and then reposts itself, delayed by whatever is left of the
 * interval. The volatile running flag is written by callers and read on the handler thread, and it
 * ends the chain. release also quits the thread, so a released loop no longer delivers ticks.
 */
package com.rennemex.bmimage.timing;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

public class TickLoop {

    public interface TickListener {
        void onTick(TickLoop tickLoop);
    }

    private static final int MSG_TICK = 1000;
    private TickListener listener;
    private int intervalMs = 50;
    private Handler handler;
    private HandlerThread thread;
    private volatile boolean running;

    public TickLoop(TickListener listener) {
        this.listener = listener;
        this.thread = new HandlerThread("FaceCore-Tick");
        thread.start();
        this.handler = new TickHandler(thread.getLooper());
    }

    public void setFrequency(double freq) {
        if (freq <= 0) {
            intervalMs = 1000;
        } else {
            // Fractions are truncated, so 20 Hz gives 50 ms and 3 Hz gives 333 ms. Above 1000 Hz
            // the interval becomes 0 and ticks repost at once.
            intervalMs = (int) (1000 / freq);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public void start() {
        running = true;
        // Dropping any pending tick first keeps repeated start calls from running two chains at
        // once.
        handler.removeMessages(MSG_TICK);
        handler.sendEmptyMessage(MSG_TICK);
    }

    public void stop() {
        running = false;
        handler.removeMessages(MSG_TICK);
    }

    public void release() {
        stop();
        thread.quit();
    }

    private class TickHandler extends Handler {
        public TickHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case MSG_TICK:
                    if (!running) return;
                    long t1 = SystemClock.elapsedRealtime();
                    {
                        if (listener != null) {
                            listener.onTick(TickLoop.this);
                        }
                    }
                    long t2 = SystemClock.elapsedRealtime() - t1;
                    int interval = intervalMs;
                    // The listener's run time counts against the interval. With 50 ms and a 20 ms
                    // onTick, the next tick comes 30 ms later; a 60 ms onTick reposts immediately.
                    if (t2 >= interval) {
                        // Rechecked because stop may be called from another thread while onTick
                        // runs, and this keeps a stopped loop from reposting.
                        if (running)
                            this.sendEmptyMessage(MSG_TICK);
                    } else {
                        if (running)
                            this.sendEmptyMessageDelayed(MSG_TICK, interval - t2);
                    }
                    break;
            }
        }
    }
}
