/*
 * A capture is created with the snapshot path and orientation, and capture is called on the GL
 * thread once a frame is drawn. readFrame saves the current framebuffer and viewport, renders the
 * frame again into a temporary texture-backed framebuffer, reads the pixels and restores the old
 * state. flipRows then turns GL's bottom-up rows into bitmap order. The callback runs once per
 * capture with a bitmap or null, and it can read the path and the orientation to apply from this
 * object.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads one drawn preview frame back as a bitmap for a snapshot, by drawing it again into an
 * offscreen framebuffer on the GL thread.
 */
class FrameCapture {
    private static final String TAG = "FrameCapture";

    interface Callback {
        /**
         * Called on the GL thread with the captured frame, or null when capturing failed.
         */
        void onCaptured(Bitmap bitmap);
    }

    private final String path;
    private final int orientation;
    private final Callback callback;
    private boolean rotate;

    FrameCapture(String path, int orientation, Callback callback) {
        this.path = path;
        this.orientation = orientation;
        this.callback = callback;
    }

    String getPath() {
        return path;
    }

    /**
     * Returns the orientation given to the constructor if the last capture asked to rotate,
     * otherwise 0.
     */
    int getOrientation() {
        return rotate ? orientation : 0;
    }

    /**
     * Must run on the GL thread right after the frame was drawn, with eglContext current. Draws the
     * frame again at width x height and hands the bitmap, top row first, to the callback.
     * The quality is the caller's: the callback saves the image.
     */
    void capture(EGLContext eglContext, int texture, int width, int height, boolean rotate,
                 int quality, RenderFrame frame) {
        // Stored before the checks, so getOrientation matches this capture even when the capture
        // fails.
        this.rotate = rotate;
        Bitmap bitmap = null;
        // A bad size or a frame without a renderer skips the read, and any throwable from GL is
        // logged. Either way the callback still gets null rather than never being called.
        if (width > 0 && height > 0 && frame != null && frame.renderer != null) {
            try {
                bitmap = readFrame(width, height, frame);
            } catch (Throwable t) {
                Log.e(TAG, "capture failed", t);
            }
        }
        if (callback != null) {
            callback.onCaptured(bitmap);
        }
    }

    private static Bitmap readFrame(int width, int height, RenderFrame frame) {
        int[] oldFbo = new int[1];
        int[] oldViewport = new int[4];
        // The caller's framebuffer and viewport are saved so that on-screen drawing continues
        // unchanged after the read.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldFbo, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, oldViewport, 0);

        int[] fbo = new int[1];
        int[] tex = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glGenTextures(1, tex, 0);
        // Four bytes per RGBA pixel: 720 x 1280 needs 3,686,400 bytes, allocated direct for
        // glReadPixels.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        try {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, tex[0], 0);
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                Log.e(TAG, "framebuffer incomplete: " + status);
                // The finally block still restores the old binding and deletes the objects on this
                // early return.
                return null;
            }
            GLES20.glViewport(0, 0, width, height);
            // Cleared first, so parts the renderer leaves undrawn read as the clear colour.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            frame.renderer.renderFrame(frame);
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        } finally {
            // Runs on success, on early return and on exception alike, so no temporary GL object
            // outlives the call.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFbo[0]);
            GLES20.glViewport(oldViewport[0], oldViewport[1], oldViewport[2], oldViewport[3]);
            GLES20.glDeleteFramebuffers(1, fbo, 0);
            GLES20.glDeleteTextures(1, tex, 0);
        }

        flipRows(buffer, width * 4, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // GL's RGBA bytes match the in-memory layout of ARGB_8888, so the rows copy straight in.
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }

    /**
     * Swaps rows top to bottom in place, as GL returns the bottom row first.
     */
    private static void flipRows(ByteBuffer buffer, int stride, int rows) {
        byte[] top = new byte[stride];
        byte[] bottom = new byte[stride];
        // i and j walk inward and stop when they meet: with 4 rows it swaps 0-3 and 1-2, and with
        // 5 rows the middle row stays put.
        for (int i = 0, j = rows - 1; i < j; i++, j--) {
            buffer.position(i * stride);
            buffer.get(top);
            buffer.position(j * stride);
            buffer.get(bottom);
            buffer.position(j * stride);
            buffer.put(top);
            buffer.position(i * stride);
            buffer.put(bottom);
        }
        // Rewound so that copyPixelsFromBuffer reads from the first byte.
        buffer.rewind();
    }
}
