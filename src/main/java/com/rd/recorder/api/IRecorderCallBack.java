/*
 * Receives preview, recording, error and screenshot events as integer codes with a message or a
 * file path; each method's comment lists the codes it documents.
 */
package com.rd.recorder.api;

/**
 * The app's callback for the preview, the recording and screenshots.
 */
public interface IRecorderCallBack {
    /**
     * @param what 1: the preview opened
     */
    void onInfo(int what, String msg);

    /**
     * @param what 2: the recording began, with result 1
     */
    void onStatus(int what, int result, String msg);

    /**
     * @param code -2 camera, -3 audio, -4 busy, -6 no network, -9 bad live url, -1 other
     */
    void onError(int code, String msg);

    void onRecordEnd(int result, String path);

    /**
     * @param result 1 and the saved path, or -1 and null
     */
    void onScreenshot(int result, String path);
}
