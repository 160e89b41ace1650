/*
 * Lifecycle callbacks through which a face detection task reports its progress.
 */
package com.rennemex.bmoji.facetrack;

public interface FaceDetectCallback {
    void onStart();

    void onFailed(int failCode, String failHint);

    void onSuccess(Boolean result);

    void onCancelled();
}
