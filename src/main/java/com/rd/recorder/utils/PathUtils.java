/*
 * Keeps the one output directory for the recorder's files and hands out new file names in it. init
 * must be called with a Context first; before that, getDir returns null and generatePath falls
 * back to the JVM temp directory. Names combine a second-resolution timestamp with a counter that
 * rises for the life of the process.
 */
package com.rd.recorder.utils;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The directory where the recorder writes its files.
 */
public final class PathUtils {

    /**
     * volatile, so a directory set by init on one thread is seen by getDir and LogWriter on other
     * threads.
     */
    private static volatile File dir;
    /**
     * Read and changed only inside the synchronized generatePath; it is never reset, so numbers
     * keep rising across timestamps.
     */
    private static int counter;

    private PathUtils() {
    }

    /**
     * Sets the directory: the app's external files dir, else its internal files dir.
     */
    public static void init(Context context) {
        File d = context.getExternalFilesDir(null);
        // Used when external storage is unavailable, which getExternalFilesDir reports as null.
        dir = d != null ? d : context.getFilesDir();
    }

    /**
     * @return the directory set by init, or null when init was never called
     */
    public static File getDir() {
        return dir;
    }

    /**
     * @return a new unique path in the directory (java.io.tmpdir before init), e.g. RD_20240101_120000_1.jpg
     */
    public static synchronized String generatePath(String ext) {
        File d = dir != null ? dir : new File(System.getProperty("java.io.tmpdir"));
        if (!d.exists()) {
            // Creates the directory on first use; the mkdirs result is not checked.
            d.mkdirs();
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file;
        // Bumps the counter until the name is unused, so a file from an earlier run with the same
        // timestamp and number is not overwritten.
        do {
            counter++;
            file = new File(d, "RD_" + stamp + "_" + counter + "." + ext);
        } while (file.exists());
        return file.getAbsolutePath();
    }
}
