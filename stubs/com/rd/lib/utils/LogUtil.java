// Stand-in for the maker's separate com.rd.lib library, which no registry serves: switchable logging.
package com.rd.lib.utils;

import android.util.Log;

/**
 * Logging through android.util.Log; info messages only while debug is on, errors always.
 */
public final class LogUtil {

    private static volatile boolean debug = false;

    private LogUtil() {
    }

    /**
     * Turns info logging on or off.
     */
    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    /**
     * @return whether info logging is on
     */
    public static boolean isDebug() {
        return debug;
    }

    /**
     * Logs an info message while debug is on.
     */
    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    /**
     * Logs an error message, whether debug is on or not.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
