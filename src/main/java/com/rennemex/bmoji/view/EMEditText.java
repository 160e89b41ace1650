package com.rennemex.bmoji.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The caption input; its font follows the chosen font family.
 */
@SuppressLint("AppCompatCustomView")
public class EMEditText extends EditText {
    public EMEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 0 thin, 1 normal, 2 bold.
     */
    public static Typeface getTypeface(int fontFamily) {
        // Any value other than 0 or 2, including out-of-range ones, gives the default face.
        switch (fontFamily) {
            case 0:
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            case 2:
                return Typeface.DEFAULT_BOLD;
            default:
                return Typeface.DEFAULT;
        }
    }

    public void setFontFamily(int fontFamily) {
        // TextSticker uses the same mapping, so the input and the caption look alike.
        setTypeface(getTypeface(fontFamily));
    }
}
