/*
 * Forwards each face detection result as a message, so the faces are handled on the handler's
 * thread.
 */
package com.rd.recorder;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands the camera's detected faces to the view as message 501.
 */
class FaceDetectionCallback implements Camera.FaceDetectionListener {
    private final Handler handler;

    FaceDetectionCallback(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        handler.obtainMessage(501, faces).sendToTarget();
    }
}
