package com.rennemex.bmimage.stickerfilter;

import android.graphics.PointF;
import android.opengl.GLES30;

import com.rennemex.bmimage.gpuimage.ImageFilter;
import com.rennemex.bmimage.gpuimage.ImageFilterGroup;
import com.rennemex.bmimage.sticker.StickerPackage;
import com.rennemex.bmimage.util.Logger;

public class StickerFilterGroup extends ImageFilterGroup
        implements TimedFilter {

    private LandmarkFilter landmarkFilter;
    private StickerFilter itemFilter;
    private StickerPackage sticker;

    public StickerFilterGroup(StickerPackage stickerPackage, PointF[] facePoints) {
        this(stickerPackage, facePoints, false, false);
    }

    public StickerFilterGroup(StickerPackage stickerPackage, PointF[] facePoints, boolean hasWaterMark) {
        this(stickerPackage, facePoints, hasWaterMark, false);
    }

    /**
     * Filter order is the landmark filter, then the package's named filters, then the sticker item
     * filter last.
     */
    public StickerFilterGroup(StickerPackage stickerPackage, PointF[] facePoints, boolean hasWaterMark, boolean hasSubtitle) {
        super(null);

        this.sticker = stickerPackage;

        // Default shaders, replaced by the package's own shaders when present
        String fragment = ImageFilter.NO_FILTER_FRAGMENT_SHADER;

        String vertex = "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "uniform lowp  float threshold;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}";

        // A custom vertex shader is used only when the package also supplies a fragment shader.
        // Whitespace-only content counts as absent.
        if (isValid(stickerPackage.fshContent)) {
            fragment = stickerPackage.fshContent;
            if (isValid(stickerPackage.vshContent)) {
                vertex = stickerPackage.vshContent;
                landmarkFilter = new LandmarkFilter(facePoints, 0, vertex, fragment);
            } else {
                landmarkFilter = new LandmarkFilter(facePoints, 0, vertex, fragment);
            }
        } else {
            landmarkFilter = new LandmarkFilter(facePoints, 0, vertex, fragment);
        }

        addFilter(landmarkFilter);
        loadFilters();

        if (stickerPackage.items != null) {
            itemFilter = new StickerFilter(stickerPackage, facePoints, hasWaterMark, hasSubtitle);
            addFilter(itemFilter);
        }
    }

    /**
     * Names are resolved inside com.rennemex.bmimage.gpuimage, and each needs a no-arg
     * constructor. The first failure stops the loop, but filters already added stay.
     */
    private void loadFilters() {
        if (sticker.filters == null)
            return;

        ClassLoader loader = StickerFilterGroup.class.getClassLoader();
        try {
            for (String filterName : sticker.filters) {
                String res = String.format("com.rennemex.bmimage.gpuimage.%s", filterName);
                Class<?> filterClass = loader.loadClass(res);
                addFilter((ImageFilter) filterClass.newInstance());
                Logger.logVerbose("filterClass.getName() = " + filterClass.getName());
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        GLES30.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        // Standard alpha blending for sticker overlays. It is turned off again in onDestroy before
        // the parent cleans up.
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void onDestroy() {
        GLES30.glDisable(GLES30.GL_BLEND);
        super.onDestroy();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        if (itemFilter != null)
            itemFilter.onOutputSizeChanged(width, height);
    }

    /**
     * Keeps the landmark shader and item filter on the same points. Needs exactly 106 points.
     */
    public void setLandmarks(PointF[] landmarks) {
        landmarkFilter.setLandmarks(landmarks);
        if (itemFilter != null)
            itemFilter.setFacePoints(landmarks);
    }

    public void setThreshold(float threshold) {
        if (this.landmarkFilter != null)
            this.landmarkFilter.setThreshold(threshold);
    }

    /**
     * Average frame interval in ms turned into fps: 2000 ms over 50 frames is 40 ms, giving 25
     * fps. Gives 0 if either value is not positive.
     */
    public double getFps() {
        if (sticker.frames > 0 && !(sticker.totalDuration <= 0)) {
            double averageInterval = sticker.totalDuration / sticker.frames;
            return 1000 / averageInterval;
        }

        return 0d;
    }

    public StickerPackage getSticker() {
        return sticker;
    }

    /**
     * Forwards the time only to children that implement TimedFilter.
     */
    @Override
    public void setTime(int time) {
        for (ImageFilter f : getFilters()) {
            if (f instanceof TimedFilter) {
                ((TimedFilter) f).setTime(time);
            }
        }
    }

    public Boolean isValid(String theStr) {
        return theStr != null && theStr.trim().length() > 0;
    }
}
