/*
 * Declares only the calls; all zoom behaviour lies with the implementing class.
 */
package com.rd.recorder;

import android.hardware.Camera;

/**
 * The app's zoom control: it gets each opened camera and keeps its zoom.
 */
public interface ICameraZoomHandler {
    void setMainCamera(Camera camera);

    void initializeZoom();

    void setZoomState(int state);

    int getZoomValue();
}
