/*
 * Wraps android.hardware.Camera for the display code. openCamera releases any camera it already
 * holds, opens the requested id, records that camera's info, and applies continuous focus, flash
 * off and a preview size of at most 480 pixels high. After a successful open, startPreview sends
 * frames to a SurfaceTexture and an optional callback. release stops and frees the camera, and
 * openCamera must succeed again before the methods that use the camera directly are called.
 */
package com.rennemex.bmoji.display;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class CameraProxy {

    private Camera camera;
    private int cameraId;
    /**
     * Filled in by each openCamera; before the first open it holds CameraInfo's default zero
     * values, which read as a back camera with orientation 0.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    public Camera getCamera() {
        return camera;
    }

    public boolean openCamera(int cameraId) {
        try {
            release();
            camera = Camera.open(cameraId);
            camera.getParameters();
            this.cameraId = cameraId;
            Camera.getCameraInfo(cameraId, cameraInfo);
            applyParameters();
        } catch (Exception e) {
            // On failure the camera is released and null, and methods that call camera directly
            // then throw.
            release();
            Log.i("CameraProxy", "openCamera fail msg=" + e.getMessage());
            return false;
        }
        return true;
    }

    public void release() {
        if (camera != null) {
            // The callback is cleared before stopping, so no more preview frames are sent to it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Setting null makes a second release do nothing and makes getPreviewSize return null.
            camera = null;
        }
    }

    public void startPreview(SurfaceTexture surfaceTexture, Camera.PreviewCallback previewCallback) {
        try {
            // If the texture cannot be set, the IOException skips the preview start and is only
            // printed.
            camera.setPreviewTexture(surfaceTexture);
            // A null callback leaves any callback already set on the camera in place.
            if (previewCallback != null) camera.setPreviewCallback(previewCallback);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Camera.Size getPreviewSize() {
        return camera != null ? camera.getParameters().getPreviewSize() : null;
    }

    /**
     * 获取摄像机画面旋转角度
     */
    public int getOrientation() {
        return cameraInfo == null ? 0 : cameraInfo.orientation;
    }

    /**
     * 是否是前置摄像头
     */
    public boolean isFrontFacing() {
        return cameraInfo != null ? cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT : false;
    }

    /**
     * 根据cameraId判断是否是前置摄像头
     */
    public boolean isFrontCamera() {

        // Compares the camera id with the front-facing constant (1), so it is true only for id 1,
        // whereas isFrontFacing reads the facing reported by the opened camera.
        return cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * 寻找合适的相机参数配置
     */
    private void applyParameters() {

        Camera.Parameters parameters = camera.getParameters();
        Log.e("CameraProxy", "parameters: " + parameters.flatten());

        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // The supported flash modes are null on a camera without flash, so this list is checked
        // before use.
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        Point previewSize = chooseOptimalPreviewPoint();
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.x, previewSize.y);
        }

        camera.setParameters(parameters);
    }

    /**
     * 寻找最优的相机预览大小
     */
    private Point chooseOptimalPreviewPoint() {
        if (camera != null) {
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            // 480 is the largest preview height accepted.
            Camera.Size size = pickPreviewSize(sizes, 480);
            return new Point(size.width, size.height);
        }
        return null;
    }


    /**
     * Picks the widest 4:3 size whose height is at most maxHeight;
     * otherwise the widest size within maxHeight, else the narrowest size.
     */
    private Camera.Size pickPreviewSize(List<Camera.Size> choices, int maxHeight) {
        // Sorting a copy leaves the list returned by the camera parameters unchanged.
        List<Camera.Size> choicesList = new LinkedList<>(choices);
        Collections.sort(choicesList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareWidthDesc((Camera.Size) o1, (Camera.Size) o2);
            }

            public int compareWidthDesc(Camera.Size lhs, Camera.Size rhs) {
                // Sorts widest first, so the first match in the loop below is the widest one.
                return rhs.width - lhs.width;
            }
        });
        Camera.Size smallBest = null;
        for (Camera.Size size : choicesList) {
            // Remembers the widest size that fits the height limit, in case no 4:3 size fits.
            if (smallBest == null && size.height <= maxHeight) {
                smallBest = size;
            }
            // Integer arithmetic: 640x480 gives 480*4/3 = 640 and counts as 4:3, while 720x480
            // does not. With 1920x1080, 1280x720, 720x480, 640x480 and maxHeight 480, the first
            // two are too tall, 720x480 becomes smallBest, and 640x480 is returned.
            boolean screenRatio = size.width == size.height * 4 / 3;
            boolean goodSize = size.height <= maxHeight;
            if (goodSize && screenRatio) {
                return size;
            }
        }
        Log.e("CameraProxy", "Couldn't find any suitable video size");
        // The last element is the narrowest size; with an empty list, get(-1) throws.
        return smallBest != null ? smallBest : choicesList.get(choicesList.size() - 1);
    }
}
