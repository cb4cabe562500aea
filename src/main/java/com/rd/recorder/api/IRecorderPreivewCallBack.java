/*
 * A single-method hook that receives each raw camera frame along with its width and height.
 */
package com.rd.recorder.api;

/**
 * Gets each camera preview frame (NV21) with its size; null and 0x0 for a frame of the wrong length.
 */
public interface IRecorderPreivewCallBack {
    void onPreviewFrame(byte[] data, int width, int height);
}
