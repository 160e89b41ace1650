package com.rennemex.bmoji.effect;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.rennemex.bmoji.resource.BmojiResource;

import java.util.HashMap;
import java.util.Map;

/**
 * Moves the animated stickers of the controller on, each at its own frame rate, on a timer
 * thread. A sticker given to playSticker (an emotion sticker) plays its frames once, then the
 * controller drops it.
 */
public class Player {
    /**
     * A frame can be up to one tick late; intervals are whole milliseconds.
     */
    private static final long TICK_MS = 10;

    private final HandlerThread thread;
    private final Handler handler;
    private final Map<Integer, Long> nextFrameTimes = new HashMap<>();
    private StickerController controller;
    private int playingId = -1;
    private int playedFrames;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step(SystemClock.uptimeMillis());
            if (running) {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public Player() {
        thread = new HandlerThread("StickerPlayer");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public synchronized void attach(StickerController controller) {
        this.controller = controller;
        // A new controller's stickers all start due on the next tick.
        nextFrameTimes.clear();
        resume();
    }

    /** Schedules the next frame of every sticker whose time has come. */
    synchronized void step(long now) {
        if (controller == null) {
            return;
        }
        for (int id : controller.getStickerIds()) {
            BmojiResource resource = controller.findSticker(id);
            Long next = nextFrameTimes.get(id);
            if (resource == null || (next != null && now < next)) {
                continue;
            }
            // Example: 25 fps gives 40 ms between frames; a rate of 0 or less counts as 1 fps.
            nextFrameTimes.put(id, now + 1000 / Math.max(controller.getStickerFrameRate(id), 1));
            StickerLoader.getInstance().scheduleLoad(resource);
            // Example: with getFrame() of 3, the sticker is dropped on its fourth due step.
            if (id == playingId && ++playedFrames > resource.getFrame()) {
                playingId = -1;
                nextFrameTimes.remove(id);
                StickerLoader.getInstance().removeCached(id);
                controller.resetCurrent();
            }
        }
    }

    public synchronized void playSticker(int id) {
        playingId = id;
        playedFrames = 0;
        // Makes the sticker due on the next tick.
        nextFrameTimes.remove(id);
    }

    public synchronized void resume() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public synchronized void pause() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public void release() {
        // The tick is removed before the thread quits, so no step runs after release.
        pause();
        thread.quit();
    }
}
