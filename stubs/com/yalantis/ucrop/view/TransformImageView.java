package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Part of the uCrop replacement: an image view that loads a picture file (sampled down to the
 * maximum bitmap size, turned upright by its EXIF) and shows it through a scale and offset.
 */
public class TransformImageView extends ImageView {
    private static final int DEFAULT_MAX_BITMAP_SIZE = 2048;

    /** Told when the image has loaded, failed to load, was scaled or rotated. */
    public interface a {
        void a();

        void a(Exception e);

        void a(float currentScale);

        void b(float currentAngle);
    }

    protected a listener;
    protected Bitmap bitmap;
    protected Uri outputUri;
    protected float scale = 1f;
    protected float offsetX;
    protected float offsetY;
    private String inputPath;
    private int maxBitmapSize;

    public TransformImageView(Context context) {
        this(context, null);
    }

    public TransformImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setTransformImageListener(a listener) {
        this.listener = listener;
    }

    /** 0 or less is the default, 2048 px. */
    public void setMaxBitmapSize(int maxBitmapSize) {
        this.maxBitmapSize = maxBitmapSize;
    }

    public String getImageInputPath() {
        return inputPath;
    }

    /**
     * Loads the picture at input, whose crop will go to output. With notify the listener is told
     * when it has loaded; a failure is always told.
     */
    public void a(Uri input, Uri output, boolean notify) {
        outputUri = output;
        // Decodes on the calling thread, unlike uCrop, which loads the image in a background task.
        Bitmap loaded = decode(input.getPath(), maxBitmapSize > 0 ? maxBitmapSize : DEFAULT_MAX_BITMAP_SIZE);
        if (loaded == null) {
            if (listener != null) {
                listener.a(new IOException("cannot decode " + input));
            }
            return;
        }
        inputPath = input.getPath();
        bitmap = loaded;
        setImageBitmap(loaded);
        onImageLoaded();
        if (notify && listener != null) {
            listener.a();
        }
    }

    protected void onImageLoaded() {
    }

    protected void applyTransform() {
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(offsetX, offsetY);
        setImageMatrix(matrix);
    }

    private static Bitmap decode(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        int degrees = 0;
        try {
            // Only plain rotations are applied; mirrored EXIF orientations stay unflipped here,
            // unlike uCrop.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            }
        } catch (IOException e) {
            degrees = 0;
        }
        if (decoded == null || degrees == 0) {
            return decoded;
        }
        Matrix rotation = new Matrix();
        rotation.setRotate(degrees);
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), rotation, true);
    }
}
