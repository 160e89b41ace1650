package com.rennemex.bmoji.glide;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * 显示 Glide asBitmap() 结果的 ImageView 目标，clear() 取消加载并释放位图
 */
public class GlideImageTarget extends BitmapImageViewTarget {

    public GlideImageTarget(ImageView view) {
        super(view);
    }

    public void clear() {
        Glide.clear(this);
    }
}
