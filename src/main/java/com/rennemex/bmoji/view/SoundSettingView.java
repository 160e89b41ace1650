/*
 * A panel of three sound options inflated from a layout. Tapping one dims all three buttons,
 * reports the option's index to the listener, then restores full opacity on the tapped button, so
 * alpha marks the current choice. show and hide fade over 200 ms, and hide sets the view to GONE
 * when its fade ends or is cancelled.
 */
package com.rennemex.bmoji.view;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.rennemex.bmoji.R;

public class SoundSettingView extends FrameLayout implements View.OnClickListener {

    /**
     * index is 0 for change, 1 for original and 2 for mute, as mapped in onClick.
     */
    public interface Listener {
        void onSoundSelected(int index);
    }

    /**
     * Holds this view itself, since inflate with a non-null root attaches to and returns that
     * root.
     */
    private View container;
    private View changeButton;
    private View originalButton;
    private View muteButton;
    private Listener listener;

    public SoundSettingView(Context context) {
        super(context);
        init(context);
    }

    public SoundSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SoundSettingView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SoundSettingView(Context context, AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        // This FrameLayout constructor exists only on API 21 and later.
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    void init(Context context) {
        // Each of the three button ids must exist in this layout, because the click listener is
        // set without a null check.
        container = LayoutInflater.from(context).inflate(R.layout.pop_sound_setting, this);

        changeButton = findViewById(R.id.btn_sound_change);
        changeButton.setOnClickListener(this);

        originalButton = findViewById(R.id.btn_sound_original);
        originalButton.setOnClickListener(this);

        muteButton = findViewById(R.id.btn_sound_mute);
        muteButton.setOnClickListener(this);

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show() {
        setVisibility(View.VISIBLE);
        // Alpha is reset to zero first so the fade always starts from fully transparent.
        setAlpha(0.0f);
        this.animate().alpha(1.0f).setDuration(200).start();
    }

    public void hide() {
        this.animate().alpha(0.0f).setDuration(200)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listener stays attached to the view's shared animator, so it is
                        // cleared here; otherwise a later show() fade would also hide the view
                        // when it ended.
                        SoundSettingView.this.animate().setListener(null);
                        setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A cancelled fade still ends hidden, so the view is never left visible at
                        // partial alpha.
                        SoundSettingView.this.animate().setListener(null);
                        setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sound_change:
                notifySelection(0);
                // This runs after notifySelection has dimmed every button to 0.5.
                changeButton.setAlpha(1.0f);
                break;
            case R.id.btn_sound_original:
                notifySelection(1);
                originalButton.setAlpha(1.0f);
                break;
            case R.id.btn_sound_mute:
                notifySelection(2);
                muteButton.setAlpha(1.0f);
                break;
            default:
                break;
        }
    }

    // Dims all buttons, then reports the selected option.
    private void notifySelection(int index) {
        changeButton.setAlpha(0.5f);
        originalButton.setAlpha(0.5f);
        muteButton.setAlpha(0.5f);
        // The listener runs while all three buttons are dimmed; the tapped one is restored only
        // after it returns.
        if (listener != null) {
            listener.onSoundSelected(index);
        }
    }
}
