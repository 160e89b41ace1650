// The project's native library "opencv": the image functions that com.rennemex.bmimage.segment.Segment
// declares and the app calls (scale, face marker, background composition), in plain C++ on the
// pixel buffers that Bitmap.copyPixelsToBuffer gives (4 bytes a pixel, row after row).
#include <jni.h>
#include <cmath>
#include <algorithm>
#include <vector>

namespace {

// A bitmap of width x height in the given config whose pixels are copied from the buffer, in the
// same layout that copyPixelsToBuffer gave.
jobject toBitmap(JNIEnv *env, const std::vector<unsigned char> &pixels, int width, int height, jobject config) {
    jclass bitmapClass = env->FindClass("android/graphics/Bitmap");
    jmethodID create = env->GetStaticMethodID(bitmapClass, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jobject bitmap = env->CallStaticObjectMethod(bitmapClass, create, width, height, config);
    if (bitmap == nullptr || env->ExceptionCheck()) return nullptr;
    jbyteArray array = env->NewByteArray((jsize) pixels.size());
    env->SetByteArrayRegion(array, 0, (jsize) pixels.size(), (const jbyte *) pixels.data());
    jclass bufferClass = env->FindClass("java/nio/ByteBuffer");
    jmethodID wrap = env->GetStaticMethodID(bufferClass, "wrap", "([B)Ljava/nio/ByteBuffer;");
    jobject buffer = env->CallStaticObjectMethod(bufferClass, wrap, array);
    jmethodID copy = env->GetMethodID(bitmapClass, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V");
    env->CallVoidMethod(bitmap, copy, buffer);
    return env->ExceptionCheck() ? nullptr : bitmap;
}

std::vector<unsigned char> bytes(JNIEnv *env, jbyteArray array) {
    std::vector<unsigned char> out(array ? env->GetArrayLength(array) : 0);
    if (!out.empty()) env->GetByteArrayRegion(array, 0, (jsize) out.size(), (jbyte *) out.data());
    return out;
}

struct Point { float x, y; };

}  // namespace

extern "C" {

// Bilinear scale of a width1 x height1 buffer of channel1 bytes a pixel (3 or 4; a 4th byte of
// 255 is added to 3-byte pixels) to a width2 x height2 bitmap.
JNIEXPORT jobject JNICALL Java_com_rennemex_bmimage_segment_Segment_opencvScale(JNIEnv *env, jclass,
        jbyteArray src, jint width1, jint height1, jint channel1, jint width2, jint height2, jobject config) {
    std::vector<unsigned char> in = bytes(env, src);
    if (width1 <= 0 || height1 <= 0 || width2 <= 0 || height2 <= 0 || (channel1 != 3 && channel1 != 4)
            || in.size() < (size_t) width1 * height1 * channel1) return nullptr;
    std::vector<unsigned char> out((size_t) width2 * height2 * 4, 255);
    for (int y = 0; y < height2; y++) {
        float sy = std::fmax(0.f, (y + 0.5f) * height1 / height2 - 0.5f);
        int y0 = (int) sy, y1 = y0 + 1 < height1 ? y0 + 1 : y0;
        float fy = sy - y0;
        for (int x = 0; x < width2; x++) {
            float sx = std::fmax(0.f, (x + 0.5f) * width1 / width2 - 0.5f);
            int x0 = (int) sx, x1 = x0 + 1 < width1 ? x0 + 1 : x0;
            float fx = sx - x0;
            for (int c = 0; c < channel1; c++) {
                float top = in[((size_t) y0 * width1 + x0) * channel1 + c] * (1 - fx) + in[((size_t) y0 * width1 + x1) * channel1 + c] * fx;
                float bottom = in[((size_t) y1 * width1 + x0) * channel1 + c] * (1 - fx) + in[((size_t) y1 * width1 + x1) * channel1 + c] * fx;
                out[((size_t) y * width2 + x) * 4 + c] = (unsigned char) std::lround(top * (1 - fy) + bottom * fy);
            }
        }
    }
    return toBitmap(env, out, width2, height2, config);
}

// The face marker: the face outline of the 106 landmarks (contour 0..32, closed over the forehead
// by the brows 33..42 lifted by half the brow-to-chin height), filled, with a soft edge. Each pixel
// holds the mask value m in all four bytes (white with alpha m). Points may be given in pixels or
// in 0..1 of the image size.
JNIEXPORT jobject JNICALL Java_com_rennemex_bmimage_segment_Segment_segmentWatershedGetMarker(JNIEnv *env, jclass,
        jbyteArray, jint width, jint height, jfloatArray xArray, jfloatArray yArray, jfloat, jfloat, jfloat, jobject config) {
    if (width <= 0 || height <= 0 || xArray == nullptr || yArray == nullptr
            || env->GetArrayLength(xArray) < 106 || env->GetArrayLength(yArray) < 106) return nullptr;
    float xs[106], ys[106];
    env->GetFloatArrayRegion(xArray, 0, 106, xs);
    env->GetFloatArrayRegion(yArray, 0, 106, ys);
    float largest = 0;
    for (int i = 0; i < 106; i++) largest = std::fmax(largest, std::fmax(std::fabs(xs[i]), std::fabs(ys[i])));
    bool normalized = largest <= 1.5f;
    std::vector<Point> polygon;
    for (int i = 0; i <= 32; i++) polygon.push_back({normalized ? xs[i] * width : xs[i], normalized ? ys[i] * height : ys[i]});
    Point chin = polygon[16];
    Point browMid = {0, 0};
    std::vector<Point> brows;
    for (int i = 42; i >= 33; i--) {
        Point p = {normalized ? xs[i] * width : xs[i], normalized ? ys[i] * height : ys[i]};
        brows.push_back(p);
        browMid.x += p.x / 10;
        browMid.y += p.y / 10;
    }
    for (Point p : brows) polygon.push_back({p.x + (browMid.x - chin.x) / 2, p.y + (browMid.y - chin.y) / 2});

    std::vector<float> mask((size_t) width * height, 0.f);
    std::vector<float> crossings;
    for (int y = 0; y < height; y++) {
        float cy = y + 0.5f;
        crossings.clear();
        for (size_t i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            Point a = polygon[i], b = polygon[j];
            if ((a.y > cy) != (b.y > cy)) crossings.push_back(a.x + (cy - a.y) * (b.x - a.x) / (b.y - a.y));
        }
        std::sort(crossings.begin(), crossings.end());
        for (size_t k = 0; k + 1 < crossings.size(); k += 2)
            for (int x = std::max(0, (int) std::ceil(crossings[k] - 0.5f)); x < width && x + 0.5f < crossings[k + 1]; x++)
                mask[(size_t) y * width + x] = 1.f;
    }
    // Soft edge: a box blur along rows, then along columns.
    int radius = std::max(1, std::min(width, height) / 80);
    for (int pass = 0; pass < 2; pass++) {
        std::vector<float> blurred(mask.size());
        int lines = pass == 0 ? height : width, length = pass == 0 ? width : height;
        for (int l = 0; l < lines; l++)
            for (int i = 0; i < length; i++) {
                float sum = 0;
                int n = 0;
                for (int k = std::max(0, i - radius); k <= std::min(length - 1, i + radius); k++, n++)
                    sum += mask[pass == 0 ? (size_t) l * width + k : (size_t) k * width + l];
                blurred[pass == 0 ? (size_t) l * width + i : (size_t) i * width + l] = sum / n;
            }
        mask.swap(blurred);
    }
    std::vector<unsigned char> out(mask.size() * 4);
    for (size_t i = 0; i < mask.size(); i++)
        for (int c = 0; c < 4; c++) out[i * 4 + c] = (unsigned char) std::lround(mask[i] * 255);
    return toBitmap(env, out, width, height, config);
}

// The face over the background: each byte of the result is image * m + background * (1 - m), m
// being the marker's value at that pixel (FaceSegmenter passes the photo, the background and the
// marker, in that order).
JNIEXPORT jobject JNICALL Java_com_rennemex_bmimage_segment_Segment_compositionBackground(JNIEnv *env, jclass,
        jbyteArray image, jbyteArray background, jbyteArray marker, jint width, jint height, jobject config) {
    std::vector<unsigned char> face = bytes(env, image), back = bytes(env, background), mask = bytes(env, marker);
    size_t size = (size_t) width * height * 4;
    if (width <= 0 || height <= 0 || face.size() < size || back.size() < size || mask.size() < size) return nullptr;
    std::vector<unsigned char> out(size);
    for (size_t i = 0; i < size; i++) {
        int m = mask[i - i % 4];
        out[i] = (unsigned char) ((face[i] * m + back[i] * (255 - m) + 127) / 255);
    }
    return toBitmap(env, out, width, height, config);
}

}
