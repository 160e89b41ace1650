/*
 * A text view that dims its text while it is pressed and restores it when released, by handing
 * itself to ViewUtils each time its drawable state changes.
 */
package com.rennemex.bmoji.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.rennemex.bmoji.util.ViewUtils;

@SuppressLint("AppCompatCustomView")
public class LightTextView extends TextView {
    public LightTextView(Context context) {
        super(context);
        init();
    }

    public LightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // This runs on every drawable state change, so restoreTextView is also called on focus or
        // enabled changes whenever the view is not pressed.
        if (isPressed()) {
            ViewUtils.dimTextView(this);
        } else {
            ViewUtils.restoreTextView(this);
        }
    }

}
