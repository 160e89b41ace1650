/*
 * Makes a VideoView put its video surface in front of its window instead of behind it. Each
 * constructor calls setupOverlay, so the SurfaceView z-order flags are set before the view is
 * attached, which those calls require to take effect.
 */
package com.rennemex.bmoji.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 将视频的SurfaceView置于窗口之上
 */
public class TopVideoView extends VideoView {
    public TopVideoView(Context context) {
        // Built on the hosting Activity's context: the video view's error dialog needs its window.
        super(context);

        setupOverlay();
    }

    public TopVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupOverlay();
    }

    public TopVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupOverlay();
    }

    public TopVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setupOverlay();
    }

    private void setupOverlay() {
        setZOrderOnTop(true);
        setZOrderMediaOverlay(true);
    }
}
