/*
 * Static, synchronized state set by setup and setMirror turns each face list into a bitmap of
 * white rectangles at preview size. clear disables drawing until the next setup.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;

/**
 * Draws the faces that the camera detected into a Bitmap of the preview size, for the renderer.
 */
final class FaceHelper {
    private static int width;
    private static int height;
    private static int orientation;
    private static boolean mirror;

    private FaceHelper() {
    }

    /**
     * @param width  the preview width as shown, turned already for 90 and 270 degrees
     * @param height the preview height as shown
     */
    static synchronized void setup(Context context, int cameraId, int orientation, int width, int height) {
        FaceHelper.orientation = orientation;
        FaceHelper.width = width;
        FaceHelper.height = height;
    }

    static synchronized void setMirror(boolean mirror) {
        FaceHelper.mirror = mirror;
    }

    /**
     * Maps the faces from the camera's -1000..1000 space onto the preview: mirrored first when set,
     * then turned by the orientation.
     *
     * @return null without faces or before {@link #setup}
     */
    static synchronized Bitmap createFaceBitmap(Camera.Face[] faces) {
        if (faces == null || faces.length == 0 || width <= 0 || height <= 0) {
            return null;
        }
        // The camera reports faces from -1000 to 1000 on each axis. These steps flip, rotate,
        // scale 2000 units to the preview size and move the origin to its centre. For 1080 x 1920
        // without mirror or rotation, the point (500, -500) lands at (810, 480).
        Matrix matrix = new Matrix();
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(orientation);
        matrix.postScale(width / 2000f, height / 2000f);
        matrix.postTranslate(width / 2f, height / 2f);
        // A new bitmap is made on each call, transparent apart from the drawn rectangles, and is
        // handed to the caller.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        RectF rect = new RectF();
        for (Camera.Face face : faces) {
            rect.set(face.rect);
            matrix.mapRect(rect);
            canvas.drawRect(rect, paint);
        }
        return bitmap;
    }

    /**
     * A zero size makes createFaceBitmap return null; orientation and mirror stay as they were.
     */
    static synchronized void clear() {
        width = 0;
        height = 0;
    }
}
