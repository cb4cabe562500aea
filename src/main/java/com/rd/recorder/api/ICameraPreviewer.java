/*
 * Has two calls: startPreview takes the layout that shows the camera preview, and stopPreview ends
 * that preview.
 */
package com.rd.recorder.api;

import android.widget.RelativeLayout;

/**
 * Shows the camera preview in an app's layout, without the app's recorder callback.
 */
public interface ICameraPreviewer {
    void startPreview(RelativeLayout layout);

    void stopPreview();
}
