/*
 * Draws a sticker package over an input frame in a GPUImage GL ES 3.0 pipeline. After the base
 * image is drawn, each sticker's current bitmap is uploaded and drawn as a textured quad, followed
 * by optional subtitle and watermark quads. updateStickerVertices computes each quad on the CPU
 * from 106 normalized face points and the output size, either rotated around face landmarks or
 * placed relative to the screen, and caches it in a per-sticker direct buffer. setTime picks each
 * sticker's frame from a looping timeline, and onDraw reads that frame's bitmap. Buffers are
 * allocated in the constructor, textures and vertices in onInit, and vertices are recomputed on
 * every size or face-point change.
 */
package com.rennemex.bmimage.stickerfilter;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES30;

import com.rennemex.bmimage.gpuimage.GPUImageFilter;
import com.rennemex.bmimage.gpuimage.Rotation;
import com.rennemex.bmimage.gpuimage.gl.GlUtils;
import com.rennemex.bmimage.gpuimage.gl.TextureRotationUtil;
import com.rennemex.bmimage.sticker.StickerItem;
import com.rennemex.bmimage.sticker.StickerPackage;
import com.rennemex.bmimage.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 贴纸 filter ，继承自 GPUImageFilter
 */
public class StickerFilter extends GPUImageFilter implements TimedFilter {

    //贴纸包，包含整个素材的数据
    private StickerPackage stickerPackage;

    //贴纸数
    private int stickerCount;

    //贴纸纹理
    private int[] stickerTextures;

    //贴纸素材列表
    private List<StickerItem> stickerItems;

    //顶点缓冲数组，用于保存贴纸顶点数据
    private FloatBuffer[] vertexBuffers;
    //纹理缓冲数组，用于保存贴纸纹理数据
    private FloatBuffer[] textureBuffers;

    //贴纸顶点数据，长度为8结构，两个为一对代表一个顶点
    //从左下角开始，依次是(0、0)、(1、0)、(0、1)、(1、1)
    private float[][] stickerVertices;

    // Floating point buffers of the four vertices for the watermark and subtitle
    private FloatBuffer waterMarkVertices;
    private FloatBuffer subtitleVertices;
    private FloatBuffer waterMarkTexCoords;
    private FloatBuffer subtitleTexCoords;

    // Watermark and subtitle textures
    private int waterMarkTexture = -1;
    /**
     * -1 means no texture was created, either because the flag is off or because the bitmap was
     * null or recycled; onDraw skips the overlay in that case.
     */
    private int subtitleTexture = -1;

    /**
     * Both flags are fixed in the constructor; when one is false, its vertex and
     * texture-coordinate buffers stay null and are never touched.
     */
    private boolean hasWaterMark;
    private boolean hasSubtitle;

    /**
     * Normalized (0 to 1) positions; setFacePoints accepts only arrays of exactly 106, and
     * updateStickerVertices reads indices 73 and 76 plus each face sticker's align indexes.
     */
    private PointF[] facePoints;

    /**
     * StickerFilter Constructor
     *
     * @param stickerPackage 贴纸包
     * @param facePoints 人脸定位点
     */
    public StickerFilter(StickerPackage stickerPackage, PointF[] facePoints, boolean hasWaterMark, boolean hasSubtitle) {

        this.stickerItems = stickerPackage.items;

        // A null item list becomes an empty one, so stickerCount is 0 and every per-sticker loop
        // and array is empty.
        if (this.stickerItems == null)
            this.stickerItems = new ArrayList<>();

        // The face points are only stored here; they are checked for null and length later, when
        // onInit passes them to setFacePoints.
        this.facePoints = facePoints;
        this.stickerCount = stickerItems.size();

        this.stickerPackage = stickerPackage;


        this.hasWaterMark = hasWaterMark;
        this.hasSubtitle = hasSubtitle;

        // Buffers are allocated now, before any GL context is needed; the vertex update methods
        // fill their contents later.
        initBuffers();
    }

    /**
     * 初始化 Buffer 数组
     */
    private void initBuffers() {

        //初始化顶点缓冲数组 vertexBuffers 及纹理缓冲数组 textureBuffers
        vertexBuffers = new FloatBuffer[stickerCount];
        textureBuffers = new FloatBuffer[stickerCount];
        //初始化顶点数组
        stickerVertices = new float[stickerCount][8];
        for (int i = 0; i < stickerCount; ++i) {
            // glVertexAttribPointer reads these from native memory, so they are direct and
            // native-ordered; each holds 8 floats (four x,y vertices), so 8 * 4 = 32 bytes.
            vertexBuffers[i] = ByteBuffer.allocateDirect(stickerVertices[i].length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();

            textureBuffers[i] = ByteBuffer.allocateDirect(stickerVertices[i].length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }

        if (hasWaterMark) {
            // 4 * 8 is the same 32 bytes: four bytes per float for 8 floats.
            waterMarkVertices = ByteBuffer.allocateDirect(4 * 8)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            waterMarkTexCoords = ByteBuffer.allocateDirect(4 * 8)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }

        if (hasSubtitle) {
            subtitleVertices = ByteBuffer.allocateDirect(4 * 8)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            subtitleTexCoords = ByteBuffer.allocateDirect(4 * 8)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }
    }

    /**
     * 初始化 onInit,用于创建纹理 ID
     */
    @Override
    public void onInit() {
        // Sticker ids start at -1 before any drawing. setFacePoints runs just before super.onInit
        // so the vertex buffers are filled from the stored points; it throws here if the
        // constructor received an invalid array.
        initTextureIds();
        // initialize watermark
        if (hasWaterMark) {
            initWaterMark();
        }

        // initialize subtitle
        if (hasSubtitle) {
            initSubtitle();
        }

        setFacePoints(this.facePoints);
        super.onInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stickerPackage.clearStickerItems();

        /* release texture objects */
        // destroy output texture
        GLES30.glDeleteTextures(1, new int[]{getUniformTexture()}, 0);
        // destroy sticker textures
        if (stickerTextures != null)
            GLES30.glDeleteTextures(stickerTextures.length, stickerTextures, 0);
        // destroy watermark and subtitle textures
        GLES30.glDeleteTextures(2, new int[]{waterMarkTexture, subtitleTexture}, 0);

        Logger.logDebug("onDestroy");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // The superclass runs first so getOutputWidth and getOutputHeight return the new size,
        // which the update methods divide by to turn pixel positions into clip coordinates.
        super.onOutputSizeChanged(width,height);
        updateStickerVertices();
        if (hasWaterMark) {
            updateWaterMarkVertices();
        }
        if (hasSubtitle) {
            updateSubtitleVertices();
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // The base image is drawn first, then each sticker, then the subtitle, then the watermark,
        // so later quads are layered over earlier ones.
        super.onDraw(textureId, vertexBuffer, textureBuffer);

        /* Draw stickers */
        for (int i = 0; i < stickerCount; ++i) { //循环绘制贴纸
            StickerItem stickerItem = stickerItems.get(i);
            // We need the bitmap
            Bitmap stickerBitmap = stickerItem.getCurrentBitmap();
            // A sticker whose current bitmap is null or recycled is not drawn this frame and keeps
            // its stored texture id.
            if (stickerBitmap == null || stickerBitmap.isRecycled()) {
                continue;
            }

            //步骤1：绑定纹理，以备Shader中使用
            //创建贴纸纹理ID
            stickerTextures[i] = GlUtils.loadBitmapTexture(stickerBitmap, stickerTextures[i], false);
            //步骤2：绑定顶点信息到着色器中的顶点属性，以备Shader中使用
            vertexBuffers[i].position(0);
            // Each sticker has its own position buffer, so the attribute pointers are rebound for
            // every sticker before its strip is drawn.
            GLES30.glVertexAttribPointer(mGLAttribPosition, 2, GLES30.GL_FLOAT, false, 0, vertexBuffers[i]);
            GLES30.glEnableVertexAttribArray(mGLAttribPosition);
            textureBuffers[i].position(0);
            GLES30.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES30.GL_FLOAT, false, 0, textureBuffers[i]);
            GLES30.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
            //步骤3：激活纹理，并绑定
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + i);
            // Sticker i uses texture unit i, and the sampler uniform is set to that same unit
            // index so the shader reads this sticker's texture.
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, stickerTextures[i]);
            //设置采样为第i层纹理
            GLES30.glUniform1i(mGLUniformTexture, i);

            //步骤4：绘制
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);

            //步骤5：清理
            GLES30.glDisableVertexAttribArray(mGLAttribPosition);
            GLES30.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        }

        // Both overlays draw only when enabled and when their texture was actually created in
        // onInit.
        if (hasSubtitle && subtitleTexture != -1) {
            drawSubtitle(textureBuffer);
        }

        // draw watermark
        if (hasWaterMark && waterMarkTexture != -1) {
            drawWaterMark(textureBuffer);
        }
    }

    /**
     * 创建贴纸纹理ID
     */
    private void initTextureIds() {
        // -1 marks a sticker with no GL texture yet; onDraw passes the stored id back to
        // loadBitmapTexture each frame and stores the id it returns.
        stickerTextures = new int[stickerCount];
        for (int i = 0; i < stickerTextures.length; ++i) {
            stickerTextures[i] = -1;
        }
    }


    // Generate the texture ID for the watermark if its bitmap is valid.
    private void initWaterMark() {
        final Bitmap watermark = stickerPackage.getWatermark();
        if (isValidBitmap(watermark)) {
            // The watermark is uploaded once here, unlike sticker textures, which are reloaded
            // from the current bitmap on every onDraw.
            waterMarkTexture = GlUtils.loadBitmapTexture(watermark, -1, true);
        }
    }

    // Generate the texture ID for the subtitle if its bitmap is valid.
    private void initSubtitle() {
        final Bitmap subtitle = stickerPackage.getSubtitle();
        if (isValidBitmap(subtitle)) {
            subtitleTexture = GlUtils.loadBitmapTexture(subtitle, -1, true);
        }
    }

    // Make sure the bitmap is valid
    private boolean isValidBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * 坐标点（0到1）根据 width 和 height scale 到坐标点
     *
     * @param point    坐标点
     * @param width    宽
     * @param height   高
     * @return         scale 后的坐标点
     */
    private PointF scalePoint(PointF point, int width, int height) {
        // Example: (0.5, 0.25) on a 720 x 1280 output becomes (360, 320).
        return new PointF(point.x * width, point.y * height);
    }

    /**
     * 根据贴纸信息（如偏移、大小等），以及当前人脸定位信息，更新贴纸顶点信息
     */
    private void updateStickerVertices() {
        int width = getOutputWidth();
        int height = getOutputHeight();
        PointF fl;
        PointF fr;
        double l;
        double sin;
        double cos;
        double left = 0, right = 0, bottom = 0, top = 0;
        // Points 73 and 76 give a reference length l and the angle of the line between them; l
        // scales face stickers and the angle rotates them. Example: fl (300, 500) and fr (420,
        // 500) give l 120, sin 0, cos 1, so no rotation.
        fl = scalePoint(this.facePoints[73], width, height);
        fr = scalePoint(this.facePoints[76], width, height);

        l = distance(fl, fr);
        sin = (fr.y - fl.y) * 1d / l;
        cos = (fr.x - fl.x) * 1d / l;
        for (int i = 0; i < stickerCount; ++i) {
            StickerItem stickerItem = stickerItems.get(i);
            switch (stickerItem.getStickerItemType()) { //判断当前贴纸类型
                case SKStickerItemTypeFace:
                    // alignIndexes hold 1-based point numbers, hence the - 1; the quad is sized
                    // from points 1 and 3 and centered on point 2.
                    PointF alignPoint1 = scalePoint(this.facePoints[stickerItem.alignIndexes.get(0) - 1], width, height);
                    PointF alignPoint2 = scalePoint(this.facePoints[stickerItem.alignIndexes.get(1) - 1], width, height);
                    PointF alignPoint3 = scalePoint(this.facePoints[stickerItem.alignIndexes.get(2) - 1], width, height);
                    double dis = distance(alignPoint1, alignPoint3);
                    // The width is the landmark span plus scaleWidth times l, and the height keeps
                    // the sticker's width/height aspect. The offsets are also multiples of l, so
                    // the sticker scales with the face.
                    double w = (float) (dis + stickerItem.scaleWidth * l);
                    double h = w * stickerItem.height / stickerItem.width;
                    // Example: alignPoint2 at (360, 400), w 200 and offsetX 0 give left 260 and
                    // right 460.
                    left = alignPoint2.x - w / 2 + stickerItem.offsetX * l;
                    right = alignPoint2.x + w / 2 + stickerItem.offsetX * l;
                    bottom = alignPoint2.y + h / 2 + stickerItem.offsetY * l;
                    top = alignPoint2.y - h / 2 + stickerItem.offsetY * l;
                    // Each corner is rotated around alignPoint2 by the face angle, then mapped to
                    // clip space as x / width * 2 - 1 and y / height * 2 - 1. Vertex order is
                    // left-bottom, right-bottom, left-top, right-top for the triangle strip.
                    // Example: x 540 on a 720-wide output gives 0.5.
                    stickerVertices[i][0] = (float) (((left - alignPoint2.x) * cos - (bottom - alignPoint2.y) * sin + alignPoint2.x) / width * 2 - 1);
                    stickerVertices[i][1] = (float) -(1 - ((left - alignPoint2.x) * sin + (bottom - alignPoint2.y) * cos + alignPoint2.y) / height * 2);
                    stickerVertices[i][2] = (float) (((right - alignPoint2.x) * cos - (bottom - alignPoint2.y) * sin + alignPoint2.x) / width * 2 - 1);
                    stickerVertices[i][3] = (float) -(1 - ((right - alignPoint2.x) * sin + (bottom - alignPoint2.y) * cos + alignPoint2.y) / height * 2);
                    stickerVertices[i][4] = (float) (((left - alignPoint2.x) * cos - (top - alignPoint2.y) * sin + alignPoint2.x) / width * 2 - 1);
                    stickerVertices[i][5] = (float) -(1 - ((left - alignPoint2.x) * sin + (top - alignPoint2.y) * cos + alignPoint2.y) / height * 2);
                    stickerVertices[i][6] = (float) (((right - alignPoint2.x) * cos - (top - alignPoint2.y) * sin + alignPoint2.x) / width * 2 - 1);
                    stickerVertices[i][7] = (float) -(1 - ((right - alignPoint2.x) * sin + (top - alignPoint2.y) * cos + alignPoint2.y) / height * 2);
                    break;
                case SKStickerItemTypeScreen:
                    switch (stickerItem.getAlignPos()) {
                        case SKStickerItemAlignPositionCenter:
                            // For a centered sticker the width is a fraction of the output width:
                            // scaleWidth 0.5 on 720 gives w 360 and left 180 before width *
                            // offsetX is added. Here the offsets are fractions of the output, not
                            // of l.
                            w = width * stickerItem.scaleWidth;
                            h = w * stickerItem.height / stickerItem.width;
                            left = (width - w) / 2 + width * stickerItem.offsetX;
                            right = left + w;

                            top = (height - h) / 2 + height * stickerItem.offsetY;
                            bottom = top + h;
                            break;
                        case SKStickerItemAlignPositionStretchFull:
                            // The quad covers the full output, whatever the sticker's size, scale
                            // or offsets.
                            left = 0;
                            right = width;
                            bottom = height;
                            top = 0;
                            break;
                        case SKStickerItemAlignPositionLeft:
                        case SKStickerItemAlignPositionRight:
                        case SKStickerItemAlignPositionBottom:
                            // Left, Right and Bottom share one layout: centered horizontally plus
                            // the offset, with the bottom edge at (1 - offsetY) of the height.
                            // Example: offsetY 0.1 on 1280 puts the bottom at 1152.
                            w = width * stickerItem.scaleWidth;
                            h = w * stickerItem.height / stickerItem.width;
                            left = width * stickerItem.offsetX + (width - w) / 2;
                            right = left + w;

                            bottom = height * (1 - stickerItem.offsetY);
                            top = bottom - h;
                            break;
                        case SKStickerItemAlignPositionTop:
                            // Top alignment places the quad's top edge offsetY * height below the
                            // top of the output.
                            w = width * stickerItem.scaleWidth;
                            h = w * stickerItem.height / stickerItem.width;
                            left = width * stickerItem.offsetX + (width - w) / 2;
                            right = left + w;

                            top = stickerItem.offsetY * height;
                            bottom = top + h;
                            break;
                        // Any other alignment keeps the bounds left by the previous sticker in
                        // this loop, or zeros for the first.
                        default:
                            break;
                    }

                    // Screen stickers are not rotated, so the four corners reuse two x values and
                    // two y values.
                    stickerVertices[i][0] = (float) (left / width * 2 - 1);
                    stickerVertices[i][1] = (float) -(1 - bottom / height * 2);
                    stickerVertices[i][2] = (float) (right / width * 2 - 1);
                    stickerVertices[i][3] = stickerVertices[i][1];
                    stickerVertices[i][4] = stickerVertices[i][0];
                    stickerVertices[i][5] = (float) -(1 - top / height * 2);
                    stickerVertices[i][6] = stickerVertices[i][2];
                    stickerVertices[i][7] = stickerVertices[i][5];
                    break;
            }

            // clear resets position and limit before put, and position(0) readies the buffer for
            // glVertexAttribPointer. Every sticker gets the same unrotated, unflipped texture
            // coordinates.
            vertexBuffers[i].clear();
            textureBuffers[i].clear();
            vertexBuffers[i].put(stickerVertices[i]).position(0);
            textureBuffers[i].put(TextureRotationUtil.getRotation(Rotation.NORMAL, false, false)).position(0);
        }

    }

    // Calculate the vertices for the watermark
    private void updateWaterMarkVertices() {
        float[] watermarkVertices = new float[8];
        int viewWidth = getOutputWidth();
        int viewHeight = getOutputHeight();
        // Integer division makes 0 / width equal 0 and viewWidth / width equal 1, so for any
        // nonzero size the quad is the full clip-space square from (-1, -1) to (1, 1).
        watermarkVertices[0] = 0 / getOutputWidth() * 2 - 1;
        watermarkVertices[1] = -(1 - 0 / getOutputHeight() * 2);
        watermarkVertices[2] = viewWidth / getOutputWidth() * 2 - 1;
        watermarkVertices[3] = watermarkVertices[1];
        watermarkVertices[4] = watermarkVertices[0];
        watermarkVertices[5] = -(1 - viewHeight / getOutputHeight() * 2);
        watermarkVertices[6] = watermarkVertices[2];
        watermarkVertices[7] = watermarkVertices[5];

        // waterMarkTexCoords is filled here, but drawWaterMark binds the texture buffer passed to
        // onDraw for texture coordinates.
        waterMarkVertices.clear();
        waterMarkVertices.put(watermarkVertices).position(0);
        waterMarkTexCoords.clear();
        waterMarkTexCoords.put(TextureRotationUtil.getRotation(Rotation.NORMAL, false, false)).position(0);
    }

    // Calculate the vertices for the subtitle
    private void updateSubtitleVertices() {
        // Texture vertices are the same with the input image

        float[] subtitleVerticesFloat = new float[8];
        int viewWidth = getOutputWidth();
        int viewHeight = getOutputHeight();
        // As with the watermark, integer division makes this the full-screen quad from (-1, -1) to
        // (1, 1).
        subtitleVerticesFloat[0] = 0 / getOutputWidth() * 2 - 1;
        subtitleVerticesFloat[1] = -(1 - 0 / getOutputHeight() * 2);
        subtitleVerticesFloat[2] = viewWidth / getOutputWidth() * 2 - 1;
        subtitleVerticesFloat[3] = subtitleVerticesFloat[1];
        subtitleVerticesFloat[4] = subtitleVerticesFloat[0];
        subtitleVerticesFloat[5] = -(1 - viewHeight / getOutputHeight() * 2);
        subtitleVerticesFloat[6] = subtitleVerticesFloat[2];
        subtitleVerticesFloat[7] = subtitleVerticesFloat[5];

        subtitleVertices.clear();
        subtitleVertices.put(subtitleVerticesFloat).position(0);
        subtitleTexCoords.clear();
        subtitleTexCoords.put(TextureRotationUtil.getRotation(Rotation.NORMAL, false, false)).position(0);
    }


    private double distance(PointF fl, PointF fr) {
        return Math.sqrt(Math.pow(fr.x - fl.x, 2) + Math.pow(fr.y - fl.y, 2));
    }


    public void setFacePoints(PointF[] facePoints) {
        // Any array other than 106 points throws before the stored points or vertices change; a
        // valid array immediately recomputes every sticker quad.
        if (facePoints == null || facePoints.length != 106)
            throw new IllegalArgumentException("facePoints is null or points array length is not equals 106 ");

        this.facePoints = facePoints;
        updateStickerVertices();
    }

    /**
     * 设置时间
     * @param timeMs  时间
     */
    @Override
    public void setTime(int timeMs) {
        // Before initialization the call does nothing, so frame indices keep their previous
        // values.
        if(isInitialized()){
            // Wraps the timeline so the package loops. For example, timeMs 7500 with a total
            // duration of 3000 gives a relative time of 1500.
            int relativeTime = (int)(timeMs % stickerPackage.totalDuration);
            for (int i=0; i<stickerCount; i++) {
                StickerItem stickerItem = stickerItems.get(i);
                // Example: startTime 1000, frameDuration 100 and frames 5 give stopTime 1500.
                // relativeTime 1250 selects floor(250 / 100) % 5 = 2, and 1500 is still in range
                // and selects frame 0 through the modulo.
                double stopTime = stickerItem.startTime + stickerItem.frames * stickerItem.frameDuration;
                if (relativeTime < stickerItem.startTime || relativeTime > stopTime) {//如果不在贴纸播放时长范围内，移除
                    // An index of -1 marks the sticker as outside its time window.
                    stickerItem.setCurrentFrameIndex(-1);
                } else if (stickerItem.frames <= 1) {//如果只有一帧动画,显示第一帧，并且后续调用一直显示
                    stickerItem.setCurrentFrameIndex(0);
                } else if (stickerItem.getCurrentFrameIndex() == -1) {//每一个动画贴纸起始帧都一样
                    stickerItem.setCurrentFrameIndex(0);
                } else {
                    int frameIndex = (int) Math.floor((relativeTime - stickerItem.startTime) / stickerItem.frameDuration) % stickerItem.frames;
                    stickerItem.setCurrentFrameIndex(frameIndex);
                    Logger.logVerbose("relativeTime:" + relativeTime + ",FrameIndex:" + frameIndex);
                }
            }
        }
    }


    private void drawWaterMark(FloatBuffer textureBuffer) {
        // Positions come from the full-screen watermark quad and texture coordinates from the
        // caller's buffer. The overlay is sampled from texture unit 1, which is unbound again
        // after the draw.
        waterMarkVertices.position(0);
        waterMarkTexCoords.position(0);
        GLES30.glVertexAttribPointer(mGLAttribPosition, 2, GLES30.GL_FLOAT, false,
                0, waterMarkVertices);
        GLES30.glEnableVertexAttribArray(mGLAttribPosition);
        GLES30.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES30.GL_FLOAT, false,
                0, textureBuffer);
        GLES30.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, waterMarkTexture);
        GLES30.glUniform1i(mGLUniformTexture, 1);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);

        GLES30.glDisableVertexAttribArray(mGLAttribPosition);
        GLES30.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
    }

    private void drawSubtitle(FloatBuffer textureBuffer) {

        // Same steps as drawWaterMark on unit 1, so whichever overlay draws last ends up on top;
        // onDraw draws the subtitle first.
        subtitleVertices.position(0);
        subtitleTexCoords.position(0);
        GLES30.glVertexAttribPointer(mGLAttribPosition, 2, GLES30.GL_FLOAT, false,
                0, subtitleVertices);
        GLES30.glEnableVertexAttribArray(mGLAttribPosition);
        GLES30.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES30.GL_FLOAT, false,
                0, textureBuffer);
        GLES30.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, subtitleTexture);
        GLES30.glUniform1i(mGLUniformTexture, 1);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);

        GLES30.glDisableVertexAttribArray(mGLAttribPosition);
        GLES30.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);

    }


}
