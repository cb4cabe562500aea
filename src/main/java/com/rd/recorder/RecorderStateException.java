/*
 * Carries an int error code beside the message and optional cause;
 * RecorderManager.reportRecordError logs both and passes them to the app's onError.
 */
package com.rd.recorder;

/**
 * A recorder or camera failure with its error code, as reported to the app's callback.
 */
public class RecorderStateException extends Exception {
    private final int code;

    public RecorderStateException(int code, String msg) {
        this(code, msg, null);
    }

    public RecorderStateException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
