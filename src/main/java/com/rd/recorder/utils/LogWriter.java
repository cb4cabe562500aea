/*
 * Appends timestamped debug lines to a file in PathUtils' directory. Nothing is written until
 * setDebug(true) is called and PathUtils.init has set a directory; until both hold, calls return
 * at once.
 */
package com.rd.recorder.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends debug lines to recorder.log in the PathUtils directory.
 */
public final class LogWriter {

    /**
     * volatile, so a setDebug call from one thread is seen by writeLog on any other thread.
     */
    private static volatile boolean debug = false;

    private LogWriter() {
    }

    /**
     * Turns writing on or off.
     */
    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    /**
     * Appends "timestamp msg" to recorder.log while debug is on; IO errors are ignored.
     */
    public static synchronized void writeLog(String msg) {
        // Before PathUtils.init the directory is null, so lines written then are dropped, not
        // buffered.
        File dir = PathUtils.getDir();
        if (!debug || dir == null) {
            return;
        }
        // A new formatter is built on every call.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Opened in append mode and closed by try-with-resources after each line. The synchronized
        // method keeps the lines from this process whole and in order.
        try (Writer w = new FileWriter(new File(dir, "recorder.log"), true)) {
            w.write(stamp + " " + msg + "\n");
        } catch (IOException ignored) {
            // Logging must never disturb recording.
        }
    }
}
