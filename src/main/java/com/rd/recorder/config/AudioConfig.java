/*
 * Holds the microphone capture and AAC encode values, each with a fixed default. The class is
 * Serializable, so the object can travel wherever Java serialization is used.
 */
package com.rd.recorder.config;

import java.io.Serializable;

/**
 * The microphone capture and AAC encode settings.
 */
public class AudioConfig implements Serializable {
    private int inSamplerate = 44100;
    private int bitPerSample = 16;
    /**
     * channels has no setter, so it is always 1.
     */
    private int channels = 1;
    /**
     * Passed to the encoder as stored; the setter checks no range.
     */
    private int bitrate = 64000;

    public int getInSamplerate() {
        return inSamplerate;
    }

    public void setInSamplerate(int inSamplerate) {
        this.inSamplerate = inSamplerate;
    }

    public int getBitPerSample() {
        return bitPerSample;
    }

    public void setBitPerSample(int bitPerSample) {
        this.bitPerSample = bitPerSample;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
}
