package com.rennemex.bmoji.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import com.rennemex.bmimage.gpuimage.gl.TextReader;
import com.rennemex.bmimage.segment.Segment;
import com.rennemex.bmimage.util.IoUtils;
import com.rennemex.bmimage.util.TextFiles;
import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.common.AppHolder;
import com.rennemex.bmoji.util.FileUtils;
import com.rennemex.bmoji.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Loads, turns, scales and saves bitmaps, and reads bitmaps and text either from the assets or
 * from files.
 */
public final class BitmapUtils {

    public static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.RGB_565;

    public static void saveBitmap(Bitmap bmp, String path, String name) {
        String filepath = path + "/" + name;
        saveBitmap(bmp, filepath);
    }

    /**
     * Decodes at most 480x480 for display: bounds first, then a subsampled ARGB_8888 decode, then
     * EXIF rotation, then a centre-cropped resize. Returns null when the file cannot be decoded.
     */
    public static Bitmap loadScaledBitmap(String path) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // The first decode only fills outWidth and outHeight. It allocates no pixels, so the
        // sample size can be chosen before any memory is committed.
        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // A 32 KB scratch buffer for the decoder, reused within this single decode.
        byte[] temp = new byte[32 << 10];// 32K
        options.inTempStorage = temp;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        if (bitmap == null) {
            return null;
        }

        // Rotation runs before the resize so the 480x480 crop is taken from the upright image.
        bitmap = rotateBitmapByExif(path, bitmap);
        bitmap = resizeBitmap(bitmap, 480, 480, true);

        return bitmap;
    }

    /**
     * Picks a power-of-two subsample from the decoded bounds. For example, 4800x3200 gives 4 (both
     * sides divisible by 8), 3000x2000 gives 2, and 2048x2048 or smaller gives 1. Above 4096, a
     * side not divisible by 4 keeps 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options) {
        int width = options.outWidth;
        int height = options.outHeight;

        int inSampleSize = 1;

        if (width > 4096 || height > 4096) {
            if (width % 8 == 0 && height % 8 == 0) {
                inSampleSize = 4;
            } else if (width % 4 == 0 && height % 4 == 0) {
                inSampleSize = 2;
            }
        } else if (width > 2048 || height > 2048) {
            inSampleSize = 2;
        }

        return inSampleSize;
    }

    /**
     * On EXIF read failure the bitmap is returned unrotated. When rotated, the input is recycled,
     * so callers must use only the returned bitmap.
     */
    public static Bitmap rotateBitmapByExif(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            int rotate = getExifRotation(path);

            if (rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                bitmap.recycle();
                bitmap = bitmap2;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Only the three pure rotation orientations map to degrees. Mirrored or unknown orientations
     * give 0.
     */
    public static int getExifRotation(String path) throws IOException {
        ExifInterface exifInterface = new ExifInterface(path);
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        int rotate;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            default:
                rotate = 0;
        }

        return rotate;
    }

    /**
     * Writes nothing when external storage is not mounted. Errors are only printed, never thrown.
     */
    public static void saveBitmap(Bitmap bmp, String filepath) {
        if (StorageUtils.isExternalStorageMounted()) {
            try {
                FileUtils.createFile(filepath);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            File f = new File(filepath);
            try {
                saveBitmapToFile(bmp, f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bitmaps with alpha go to PNG so transparency survives. Opaque ones go to JPEG at quality
     * 100, whatever the file extension.
     */
    public static void saveBitmapToFile(Bitmap bmp, File f) {
        if (bmp != null) {
            if (bmp.hasAlpha()) {
                compressBitmapToFile(bmp, f, Bitmap.CompressFormat.PNG, 100);
            } else {
                compressBitmapToFile(bmp, f, Bitmap.CompressFormat.JPEG, 100);
            }
        }
    }

    public static void compressBitmapToFile(Bitmap bmp, File f, Bitmap.CompressFormat format, int quality) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            bmp.compress(format, quality, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }

        // The scaler reads 4 bytes a pixel: other configs (RGB_565 has 2) are copied to ARGB_8888.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        byte[] rgbArray = bitmapToBytes(bitmap);

        return Segment.opencvScale(rgbArray, bitmap.getWidth(), bitmap.getHeight(),
                4, width, height, Bitmap.Config.ARGB_8888);
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /**
     * Returns src unchanged for 0 degrees. Otherwise src is recycled when a new bitmap is
     * produced.
     */
    public static Bitmap rotateBitmap(Bitmap src, int rotate) {
        if (src == null) {
            return null;
        }
        if (rotate == 0) {
            return src;
        }

        Matrix m = new Matrix();
        m.postRotate(rotate);
        Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        if (bitmap != src) {
            src.recycle();
            src = bitmap;
        }

        return src;
    }

    /**
     * Non-positive width or height means "fit by the other side", and it never upscales in that
     * case. With both sides given, it centre-crops to the target aspect ratio, never wider or
     * taller than the source. For example, 1000x500 to 480x480 crops source x 250..750, y 0..500
     * and draws it into 480x480.
     */
    public static Bitmap resizeBitmap(Bitmap src, int width, int height, boolean recycle) {
        if (src == null || src.isRecycled()) {
            return src;
        }

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        // Nothing to do when no target is given or the size already matches.
        if ((width <= 0 && height <= 0) || (width == srcWidth && height == srcHeight)) {
            return src;
        }

        int offsetX = 0;
        int offsetY = 0;

        if (width <= 0) {
            if (srcHeight <= height) {
                return src;
            }

            width = srcWidth * height / srcHeight;
        } else if (height <= 0) {
            if (srcWidth <= width) {
                return src;
            }

            height = srcHeight * width / srcWidth;
        } else if (width * srcHeight > srcWidth * height) {
            int w = Math.min(width, srcWidth);
            height = height * w / width;
            width = w;
            // h is the source height matching the target aspect. srcHeight becomes the bottom edge
            // of the crop rect, not a height.
            int h = srcWidth * height / w;
            offsetY = (srcHeight - h) / 2;
            srcHeight = (srcHeight + h) / 2;
        } else {
            int h = Math.min(height, srcHeight);
            width = width * h / height;
            height = h;
            // w is the source width matching the target aspect. srcWidth becomes the right edge of
            // the crop rect.
            int w = srcHeight * width / h;
            offsetX = (srcWidth - w) / 2;
            srcWidth = (srcWidth + w) / 2;
        }
        // Integer division can yield 0 for extreme aspect ratios, and createBitmap rejects 0.
        width = width > 0 ? width : 1;
        height = height > 0 ? height : 1;

        Bitmap.Config bitmapConf = src.getConfig();
        // getConfig can be null for some bitmap formats, so ARGB_8888 is used as the fallback.
        if (bitmapConf == null) {
            bitmapConf = Bitmap.Config.ARGB_8888;
        }
        Bitmap dest = Bitmap.createBitmap(width, height, bitmapConf);
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(src, new Rect(offsetX, offsetY, srcWidth, srcHeight),
                new RectF(0, 0, width, height), createPaint());

        if (recycle) {
            src.recycle();
        }
        src = dest;

        return src;
    }

    /**
     * Returns null when the asset is missing or cannot be decoded. The stream is always closed.
     */
    public static Bitmap loadAssetBitmap(String path) {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = BMojiApp.getInstance().getResources().getAssets().open(path);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    public static Paint createPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Decodes the file when it exists, else the asset of that path; null when neither decodes.
     */
    public static Bitmap decodeBitmap(Context context, String path) {
        if (new File(path).exists()) {
            return BitmapFactory.decodeFile(path);
        }
        return decodeAsset(context, path, null);
    }

    public static Bitmap decodeBitmap(String path, boolean fromAssets, BitmapFactory.Options options) {
        if (fromAssets) {
            return decodeAsset(AppHolder.application, path, options);
        }
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap decodeAsset(Context context, String path, BitmapFactory.Options options) {
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            return BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    /**
     * Null when the text is missing.
     */
    public static String readText(String path, boolean fromAssets) {
        return fromAssets ? TextReader.readAssetText(AppHolder.application, path) : TextFiles.readFile(path);
    }

    /**
     * The cached data that ships with the app, in the assets under its name; null when missing.
     */
    public static String readCache(Context context, String name) {
        return TextReader.readAssetText(context, name);
    }
}
