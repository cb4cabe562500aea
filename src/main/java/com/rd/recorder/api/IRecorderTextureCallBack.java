/*
 * A single-method hook that sees each frame's camera texture and can have another texture drawn by
 * returning that texture's id.
 */
package com.rd.recorder.api;

/**
 * Gets the camera texture of each drawn frame; the texture it returns is drawn instead.
 */
public interface IRecorderTextureCallBack {
    int onDrawFrame(int textureId, float[] transformMatrix, int frameType);
}
