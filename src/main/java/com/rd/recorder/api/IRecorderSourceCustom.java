package com.rd.recorder.api;

/**
 * A recording that the app feeds with its own frames and PCM, from
 * {@link RecorderCore#setCustomSourceAndPrepare(android.content.Context)}.
 */
public interface IRecorderSourceCustom {
    /**
     * @param nv12   one YUV 4:2:0 semi-planar frame of the video config's encode size
     * @param timeUs its presentation time in microseconds
     */
    void encodeFrame(byte[] nv12, long timeUs);

    /**
     * @param data 16-bit mono PCM at the audio config's sample rate
     */
    void audioEncodeAndTransmit(short[] data, int size);

    /**
     * Finishes the file; the app's callback hears the end with its path.
     */
    boolean stop(boolean notify);
}
