package com.rd.recorder.api;

/**
 * The effects that the recorder computes on the microphone PCM; it gets the ordinal.
 */
public enum AudioFilter {
    /** The PCM as recorded. */
    NONE,
    /** A 200 ms echo at half volume. */
    ECHO,
    /** Ring modulation with a 50 Hz carrier, a robot voice. */
    ROBOT
}
