/*
 * Builds the screenshot-result broadcast that RecorderManager's receiver turns into the app
 * callback's onScreenshot call.
 */
package com.rd.recorder;

import android.content.Intent;

/**
 * The intents by which the camera view reports to {@link RecorderManager}.
 */
final class RecorderBroadcast {
    static final String ACTION_SNAPSHOT = "com.rd.recorder.action.SNAPSHOT";
    static final String EXTRA_RESULT = "result";
    static final String EXTRA_PATH = "path";

    /**
     * @param result 1 when the screenshot was saved, -1 when it failed
     */
    static Intent snapshotIntent(int result, String path) {
        // The intent names only the action, so it goes to whatever receivers registered for
        // ACTION_SNAPSHOT.
        return new Intent(ACTION_SNAPSHOT).putExtra(EXTRA_RESULT, result).putExtra(EXTRA_PATH, path);
    }
}
