package com.rennemex.bmoji.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

/**
 * An ImageView that loads a file through Glide, as an animated GIF when asked.
 */
@SuppressLint("AppCompatCustomView")
public class GlideImageView extends ImageView {
    public GlideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadImage(String path, boolean asGif, ImageView.ScaleType scaleType) {
        // The scale type is set before the load starts, so the loaded image shows with it.
        setScaleType(scaleType);
        DrawableTypeRequest<String> request = Glide.with(getContext()).load(path);
        if (asGif) {
            // Only with asGif is the result requested as an animated GIF.
            request.asGif().into(this);
        } else {
            request.into(this);
        }
    }
}
